/*
 * Renders one customer row of a lazy list, picked by index from the held list. Tapping the row
 * writes that customer into editingDelegate, and the Elimina button writes it into
 * deletingDelegate. Whatever observes those two states decides what editing or deleting means, so
 * the row itself changes no data. Both delegates are shared with the caller, and a new write
 * replaces any customer already held there.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.cytelin.pos.data.Customer

internal class CustomersItemContent(
    private val items: List<Customer>,
    private val editingDelegate: MutableState<Customer?>,
    private val deletingDelegate: MutableState<Customer?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be below items.size or this lookup throws.
        val c = items[index]
        Row(
            Modifier
                .fillMaxWidth()
                .clickable { editingDelegate.value = c }
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A weight of 1 lets the text column take all the width the delete button leaves free.
            Column(Modifier.weight(1f)) {
                Text(c.displayName, fontWeight = FontWeight.Bold)
                Text(
                    customerSubtitle(c),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // Blank fields are dropped before joining. For example, phone "123" with a blank
                // email gives "123" with no separator, and two blank fields give an empty string,
                // so no line is drawn.
                val contact = listOf(c.phone, c.email).filter { it.isNotBlank() }.joinToString("  ·  ")
                if (contact.isNotEmpty()) Text(
                    contact,
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // This only marks the customer for deletion and removes nothing itself.
            TextButton(onClick = { deletingDelegate.value = c }) { Text("Elimina") }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
