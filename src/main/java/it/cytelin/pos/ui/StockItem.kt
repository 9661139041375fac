/*
 * Draws one row of the list for a given index, as a composable function object. It reads the entry
 * as a StockProd, gets its stock details from the shared badge map, and writes the tapped product
 * into the shared editing state. The caller reads that state to open the editor. Every index it is
 * called with must point to a StockProd in items.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import it.cytelin.pos.cloud.StockProd
import it.cytelin.pos.core.formatQty

// One product row of the stock list; tapping it opens the product for editing.
private class StockItem(
    private val items: List<Any?>,
    private val badges: State<Map<String, Double>>,
    private val editing: MutableState<StockProd?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a StockProd, and an index out of range also throws.
        val p = items[index] as StockProd
        // A null result hides the quantity pill and the unit further down.
        val st = stockInfo(badges, p)
        // Clip comes before background and clickable, so both the fill and the touch ripple follow
        // the rounded corners. Padding comes last, so the whole padded area can be tapped.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable { editing.value = p }.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the text column take the remaining width, which keeps the pill and
            // unit at their natural size on the right.
            Column(Modifier.weight(1f)) {
                Text(p.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An explicit override wins over the category setting. When the override is null,
                // manageStock decides: for example, null with true gives "a magazzino (dalla
                // categoria)". The minimum is added only when minLevel is not null.
                Text((when (p.manageStockOverride) { true -> "a magazzino"; false -> "escluso dal magazzino"; null -> if (p.manageStock) "a magazzino (dalla categoria)" else "non a magazzino" }) + (p.minLevel?.let { " · minima ${formatQty(it)}" } ?: ""),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (st != null) {
                QtyPill(st)
                Text(p.unit, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
