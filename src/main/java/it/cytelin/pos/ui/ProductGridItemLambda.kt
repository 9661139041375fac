/*
 * Renders one cell of a lazy product grid. It takes the product at the given index and works out
 * its name, its price for priceList as euros, and its tile colour, then draws a Tile. The tile
 * gets a reorder modifier that calls a remembered ProductReorderAction, and a click calls a
 * remembered TileToggleAction. Stock is read from stockDelegate.value every time the cell
 * composes, so a change to that state recomposes the cell. The lists, flags and view model are
 * fixed for the life of each instance.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color

import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Product

class ProductGridItemLambda(items: List<Product>, priceList: Int, catColor: Map<String, Long>, spec: SizeSpec, reorder: ReorderState, edit: Boolean, vm: PosViewModel, products: List<Product>, stockDelegate: State<Map<String, StockInfo>>) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {

    private val items = items

    private val priceList = priceList

    private val catColor = catColor

    private val spec = spec

    private val reorder = reorder

    private val edit = edit

    private val vm = vm

    private val products = products

    private val stockDelegate = stockDelegate

    override fun invoke(p1: LazyGridItemScope, p2: Int, p3: Composer, p4: Int) {
        sourceInformation(p3, "C464@19670L22:LazyGridDsl.kt#7791vq")
        var p4 = p4
        // p4 holds the caller's change flags. When nothing is known about the scope, 4 marks it
        // changed and 2 marks it unchanged; the next check does the same for the index with 32 and
        // 16.
        if ((p4 and 6) == 0) {
            p4 = p4 or (if (p3.changed(p1)) 4 else 2)
        }
        if ((p4 and 48) == 0) {
            p4 = p4 or (if (p3.changed(p2)) 32 else 16)
        }
        // Skipping needs the masked flags to equal exactly 146. For example, incoming 128 with the
        // scope unchanged gives 130, and with the index unchanged gives 146, so the cell skips if
        // the composer allows it. If the index changed, the flags become 162, masking gives 130,
        // and the cell recomposes.
        if ((p4 and 147) == 146 && p3.skipping) {
            p3.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(699646206, p4, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
            }
            // p2 must be a valid index into items, or get throws.
            val p: Product = items.get(p2)
            p3.startReplaceGroup(-1292077502)
            sourceInformation(p3, "C*1284@67185L50,1284@67152L83,1286@67288L31,1282@67006L313:SaleScreen.kt#sczxbj")
            val name: String = p.name
            val price: String = p.price(priceList).toEuro()
            // Product colour, else the category colour, else a neutral grey
            val color: Long = if (p.color != null) p.color as Long else (catColor.get(p.categoryId) as Long?) ?: 0xFF607D8B
            val spec: SizeSpec = spec
            val modifier: Modifier = Modifier
            val reorder: ReorderState = reorder
            val id: String = p.id
            val is_edit: Boolean = edit
            sourceInformationMarkerStart(p3, 512514874, "CC(remember):SaleScreen.kt#9igjgp")
            // The move callback is rebuilt only when vm or products is a different instance, or
            // when nothing is stored yet. This keeps handing reorderItem the same callback across
            // recompositions.
            val moveChanged: Boolean = p3.changedInstance(vm) or p3.changedInstance(products)
            var onMoveValue: Any? = p3.rememberedValue()
            if (moveChanged || onMoveValue === Composer.Empty) {
                onMoveValue = ProductReorderAction(vm, products)
                p3.updateRememberedValue(onMoveValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onMove = onMoveValue as (String, String) -> Unit
            sourceInformationMarkerEnd(p3)
            val reorderModifier: Modifier = modifier.reorderItem(reorder, id, is_edit, onMove, p3, ReorderState.`$stable` shl 3 or 6)
            val stock: StockInfo? = stockDelegate.value.get(p.id)
            sourceInformationMarkerStart(p3, 512518151, "CC(remember):SaleScreen.kt#9igjgp")
            // The click callback is cached the same way, keyed on edit, vm and the product p.
            val clickChanged: Boolean = p3.changed(edit) or p3.changedInstance(vm) or p3.changed(p)
            var onClickValue: Any? = p3.rememberedValue()
            if (clickChanged || onClickValue === Composer.Empty) {
                onClickValue = TileToggleAction(edit, vm, p)
                p3.updateRememberedValue(onClickValue)
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = onClickValue as () -> Unit
            sourceInformationMarkerEnd(p3)
            Tile(name, price, Color(color), spec, reorderModifier, stock, onClick, p3, 0, 0)
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
