/*
 * Draws one receipt row in a lazy list. It takes the ReceiptLine at the given index and shows its
 * quantity, description and line total in a horizontal row that fills the width, with 12dp
 * horizontal and 6dp vertical padding. All three texts use the colour scheme's onSurfaceVariant
 * colour.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import it.cytelin.pos.core.formatQty
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.ReceiptLine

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
