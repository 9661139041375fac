/*
 * Draws a single cart row for a lazy list, using the line's product, looked up by id, for the tile
 * colour, the image and the upgrade chip. The row has three parts: the tile, a text column that
 * takes the spare width, and a right-aligned column with the line total and a quantity stepper.
 * The stepper does not change the line itself. It asks the view model to set a new quantity.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import it.cytelin.pos.core.KT
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.Product
import it.cytelin.pos.ui.total

// Renders one cart line: product tile, description, note, unit price, upgrade chip,
// line total and quantity stepper.
internal class CartItemContent(
    private val items: List<OrderLine>,
    private val c: KColors,
    private val byId: Map<String, Product>,
    private val cats: List<Category>,
    private val vm: KioskViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val l = items[index]
        // A line without a productId, or with an id that is absent from byId, leaves p null. The
        // tile then uses a fixed fallback colour and no image, and no upgrade chip is shown.
        val p = l.productId?.let { byId[it] }
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(32.dp)).background(c.card).padding(24.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ProductTile(
                name = l.description,
                color = if (p != null) productColor(p, cats) else 0xFF3D5A80,
                modifier = Modifier.size(150.dp).clip(RoundedCornerShape(24.dp)),
                nameSize = 80,
                imageRef = p?.image ?: "",
                iconSize = 150,
            )
            Spacer(Modifier.width(28.dp))
            Column(Modifier.weight(1f)) {
                KText(l.description, size = 34, color = c.ink, weight = FontWeight.Bold, maxLines = 2)
                // A note made only of whitespace is hidden.
                if (l.note.isNotBlank()) KText(l.note, size = 26, color = c.ink, maxLines = 2)
                Spacer(Modifier.height(6.dp))
                KText(vm.t(KT.EACH, l.unitCents.toEuro()), size = 26, color = c.muted)
                if (p != null) UpgradeChip(vm, c, l, p)
            }
            Column(horizontalAlignment = Alignment.End) {
                KText((l.total().toEuro() + " €"), size = 38, color = c.ink, weight = FontWeight.ExtraBold, maxLines = 1)
                Spacer(Modifier.height(14.dp))
                // Quantity is cut to Int for display and for both callbacks, so each tap asks for
                // the current whole count minus or plus one.
                Stepper(c, l.qty.toInt(), 88, { vm.setQty(l.id, l.qty.toInt() - 1) }, { vm.setQty(l.id, l.qty.toInt() + 1) })
            }
        }
    }
}
