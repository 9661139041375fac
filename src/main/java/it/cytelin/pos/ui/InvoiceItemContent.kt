/*
 * Draws one row of the invoices list for the item at a given index, as the item content of a lazy
 * list built over the same items list. The row reads the invoice at that index and shows a
 * checkbox backed by the shared selection map. Tapping the row opens the invoice through the view
 * model. Selection is keyed by invoice id, and writes to the map recompose every row that reads
 * it.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Checkbox
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Invoice

import java.util.Date

/**
 * Row content for a single invoice in the invoices list.
 */
class InvoiceItemContent(
    private val items: List<Any>,
    private val selected: SnapshotStateMap<String, Boolean>,
    private val vm: PosViewModel,
    private val cs: ColorScheme
) : @Composable (
        LazyItemScope,
        Int
    ) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // Every element of items must be an Invoice, and index must be within items.
        val inv = items[index] as Invoice
        // A missing entry counts as unchecked, so invoices never toggled need no map entry.
        val checked = selected[inv.id] == true
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = OpenInvoiceClick(vm, inv))
                .padding(start = 0.dp, top = 4.dp, end = 16.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Checkbox(
                checked = checked,
                onCheckedChange = InvoiceSelectionChange(selected, inv)
            )
            // The fixed width keeps the columns after it aligned from row to row.
            Column(modifier = Modifier.width(92.dp)) {
                Text(inv.number, fontWeight = FontWeight.Bold)
                Text(
                    text = if (inv.isCreditNote) "Nota credito" else "Fattura",
                    style = MaterialTheme.typography.labelMedium,
                    color = if (inv.isCreditNote) cs.error else cs.onSurfaceVariant
                )
            }
            // The weight gives this column the remaining width, which keeps the badge and total at
            // the row's end.
            Column(modifier = Modifier.weight(1f)) {
                Text(inv.customerName, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(
                    text = dayFmt.format(Date(inv.date)),
                    style = MaterialTheme.typography.labelMedium,
                    color = cs.onSurfaceVariant
                )
                // The note line appears only when the note has non-whitespace text.
                if (inv.note.isNotBlank()) {
                    Text(
                        "Nota: ${inv.note}", style = MaterialTheme.typography.labelMedium,
                        color = cs.primary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                }
            }
            Surface(
                shape = RoundedCornerShape(6.dp),
                color = if (inv.sentAt == null) cs.tertiaryContainer else cs.secondaryContainer
            ) {
                Text(
                    text = if (inv.sentAt == null) "Locale" else "Inviata al SDI",
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
                )
            }
            Text(
                text = "${if (inv.isCreditNote) "- " else ""}€ ${inv.totalCents.toEuro()}",
                fontWeight = FontWeight.Bold
            )
        }
        // The divider follows the Row, so every item, including the last, ends with a separator.
        HorizontalDivider(color = cs.surfaceVariant)
    }
}
