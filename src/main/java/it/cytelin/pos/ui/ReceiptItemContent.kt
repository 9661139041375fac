/*
 * Renders one row of the receipt list for the item at index, followed by a divider. The row shows
 * the receipt number in a fixed-width column. A middle column holds the label, the time with the
 * document kind, and an optional note; a voided badge and the total come last. Tapping the row
 * runs an OpenDocumentAction that hands the receipt to the view model.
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
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.cytelin.pos.core.formatQty
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Receipt
import it.cytelin.pos.data.ReceiptLine
import java.util.Date

/** Contenuto di un elemento della lista dei documenti (items {}). */
@Composable
internal fun LazyItemScope.ReceiptItemContent(
    items: List<Receipt>,
    vm: PosViewModel,
    cs: ColorScheme,
    index: Int,
) {
    val r = items[index]
    // Remembered per view model and receipt, so recomposition reuses the same click callback until
    // either of them changes.
    val open = remember(vm, r) { OpenDocumentAction(vm, r) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = open)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text("N. ${r.number}", Modifier.width(64.dp), fontWeight = FontWeight.Bold)
        // weight(1f) gives this column all the width left after the 64dp number, the badge and the
        // total, so long labels and notes ellipsize here.
        Column(Modifier.weight(1f)) {
            val label = r.label
            // A blank label, whether empty or only spaces, falls back to the fixed default text.
            Text(
                if (label.isBlank()) "Banco" else label,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Date(long) reads dateTime as milliseconds since the epoch.
            val ts = timeFmt.format(Date(r.dateTime))
            // Order matters: the FT and NC types are checked before the fiscal number, so an FT
            // receipt that also has a fiscal number still reads as an invoice. Only other types
            // fall through to the fiscal or non-fiscal cases.
            val detail = when {
                r.docType == "FT" -> {
                    "$ts  ·  fattura"
                }

                r.docType == "NC" -> {
                    "$ts  ·  nota di credito"
                }

                !r.fiscalNumber.isBlank() -> {
                    "$ts  ·  fiscale ${fiscalRef(r)}"
                }

                else -> {
                    "$ts  ·  non fiscale"
                }
            }
            Text(
                detail,
                color = cs.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium,
            )
            if (!r.note.isBlank()) {
                Text(
                    "Nota: ${r.note}",
                    color = cs.primary,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
        // Voided receipts get the badge on an error-coloured rounded Surface, and their total
        // below is dimmed and struck through.
        if (r.voided) {
            Surface(shape = RoundedCornerShape(6.dp), color = cs.error) {
                VoidedBadge(cs)
            }
        }
        Text(
            "€ ${r.totalCents.toEuro()}",
            color = if (r.voided) cs.onSurfaceVariant else cs.onSurface,
            fontWeight = FontWeight.Bold,
            textDecoration = if (r.voided) TextDecoration.LineThrough else TextDecoration.None,
        )
    }
    // Drawn after every row, including the last, as part of the same list item.
    HorizontalDivider(color = cs.surfaceVariant)
}

/*
 * Draws one receipt row in a lazy list. It takes the ReceiptLine at the given index and shows its
 * quantity, description and line total in a horizontal row that fills the width, with 12dp
 * horizontal and 6dp vertical padding. All three texts use the colour scheme's onSurfaceVariant
 * colour.
 */
class ReceiptItemContent(items: List<ReceiptLine>, cs: ColorScheme) {

    private val items = items

    private val cs = cs

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be within items, or get throws.
        val r: ReceiptLine = items.get(index)
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)) {
            // The quantity column has a fixed 40dp width, so quantities line up across rows.
            Text(formatQty(r.qty), modifier = Modifier.width(40.dp), color = cs.onSurfaceVariant)
            // The description takes the width left after the other two texts and is cut to one
            // line with an ellipsis.
            Text(r.description, modifier = Modifier.weight(1.0F), color = cs.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1)
            Text(r.totalCents.toEuro(), color = cs.onSurfaceVariant)
        }
    }
}
