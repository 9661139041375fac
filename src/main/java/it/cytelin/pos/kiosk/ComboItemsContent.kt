/*
 * Draws one selectable card in a combo-choice grid. Each grid item is a Pair of a Product and its
 * surcharge. The card shows the product tile, the name, and a price that includes that surcharge.
 * The card is highlighted when the view model's comboPicks entry for this slot equals the product
 * id. Tapping it calls comboPick through ComboPickAction.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.Settings

class ComboItemsContent(
    private val items: List<Any?>,
    private val vm: KioskViewModel,
    private val slot: Int,
    private val colors: KColors,
    private val categories: List<Category>,
    private val settings: Settings
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // Items must be a Pair of Product and Long, or these casts throw ClassCastException.
        val pair = items[index] as Pair<*, *>
        val p = pair.first as Product
        // Surcharge of this choice on top of the product price
        val surcharge = pair.second as Long
        // Selection is checked per slot, so the same product can be highlighted in one slot and
        // not in another.
        val sel = vm.comboPicks[slot] == p.id
        Column(modifier = Modifier.clip(RoundedCornerShape(32.dp))
            .background(colors.card)
            .border(BorderStroke(4.dp, (if (sel) colors.accent else colors.card)),
                RoundedCornerShape(32.dp))
            .clickable(role = Role.Button, onClick = remember(vm, p) { ComboPickAction(vm, p) })
            .padding(16.dp), verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start) {
            ProductTile(
                p.name, productColor(p, categories),
                Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .clip(RoundedCornerShape(24.dp)),
                100, p.image, 290
            )
            Spacer(modifier = Modifier.height(14.dp))
            KText(
                raw = p.name, size = 29, color = colors.ink,
                modifier = Modifier.heightIn(min = 72.dp),
                weight = FontWeight.SemiBold, lineHeight = 36, maxLines = 2
            )
            // The displayed price is the list price plus the surcharge. For example, a base of 500
            // and a surcharge of 150 show toEuro(650) followed by " €  (+ " and toEuro(150) and
            // ")". A surcharge of zero or less leaves out the bracketed part.
            KText(
                raw = ((
                    p.price(settings.priceList) + surcharge
                ).toEuro() + " €" + (if (surcharge > 0L) ("  (+ " + surcharge.toEuro() + ")") else "")),
                size = 28, color = colors.ink,
                weight = FontWeight.Bold,
                maxLines = 1
            )
        }
    }
}
