/*
 * Draws the element of items at the given index by casting it to Category and passing it to
 * CategoryRowCategory, along with the shared row state, onMove, vm and a final false.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import it.cytelin.pos.data.Category


internal class CategoryRowItemContent(
    val items: List<Any?>,
    val selectedId: String?,
    val spec: SizeSpec,
    val reorder: ReorderState,
    val edit: Boolean,
    val onMove: Function2<Category, Category?, Unit>,
    val vm: PosViewModel
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int, ) {
        // An element that is not a Category throws ClassCastException here.
        val c: Category = items.get(index) as Category
        CategoryRowCategory(
            selectedId, spec, reorder, edit, onMove,
            vm, c, false)
    }

}
