/*
 * Renders one cart row for a lazy list. It casts the item at the given index to ComboInCart,
 * collects the order lines whose ids it lists, and passes them to ComboCartRow.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.Product

class CartItemsContent(
    private val items: List<Any?>,
    private val vm: KioskViewModel,
    private val colors: KColors,
    private val cartLines: List<OrderLine>,
    private val byId: Map<String, Product>,
    private val categories: List<Category>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The item at this index must be a ComboInCart, or the cast throws ClassCastException.
        val cart = items[index] as ComboInCart
        // Only the order lines that belong to this combo
        val lines = ArrayList<OrderLine>()
        // Lines keep their cartLines order, and lines whose id is absent from lineIds are skipped.
        for (line in cartLines) {
            if (cart.lineIds.contains(line.id)) lines.add(line)
        }
        ComboCartRow(vm, colors, cart, lines, byId, categories)
    }
}
