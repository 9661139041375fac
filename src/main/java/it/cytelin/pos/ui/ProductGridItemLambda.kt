/*
 * Renders one cell of a lazy product grid. It takes the product at the given index and works out
 * its name, its price for priceList as euros, and its tile colour, then draws a Tile. The tile
 * gets a reorder modifier that calls a remembered ProductMoveAction, and a click calls a
 * remembered ProductAddAction. Stock is read from stockDelegate.value every time the cell
 * composes, so a change to that state recomposes the cell. The lists, flags and view model are
 * fixed for the life of each instance.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Product

internal class ProductGridItemLambda(items: List<Product>, priceList: Int, catColor: Map<String, Long>, spec: SizeSpec, reorder: ReorderState, edit: Boolean, vm: PosViewModel, products: List<Product>, stockDelegate: State<Map<String, StockInfo>>) {

    private val items = items

    private val priceList = priceList

    private val catColor = catColor

    private val spec = spec

    private val reorder = reorder

    private val edit = edit

    private val vm = vm

    private val products = products

    private val stockDelegate = stockDelegate

    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // index must be a valid index into items, or get throws.
        val p: Product = items.get(index)
        val name: String = p.name
        val price: String = p.price(priceList).toEuro()
        // Product colour, else the category colour, else a neutral grey
        val color: Long = p.color ?: catColor.get(p.categoryId) ?: 0xFF607D8B
        // The move callback is rebuilt only when vm or products is a different instance. This
        // keeps handing reorderItem the same callback across recompositions.
        val onMove = remember(vm, products) { ProductMoveAction(vm, products) }
        val reorderModifier: Modifier = Modifier.reorderItem(reorder, p.id, edit, onMove)
        val stock: StockInfo? = stockDelegate.value.get(p.id)
        // The click callback is cached the same way, keyed on edit, vm and the product p.
        val onClick = remember(edit, vm, p) { ProductAddAction(edit, vm, p) }
        Tile(name, price, Color(color), spec, reorderModifier, stock, onClick)
    }
}
