/*
 * Adapts a per-item span function to the grid's index-based span callback: it fetches items[index]
 * and calls span with the supplied scope as receiver.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ProductGridSpanLambda<T : Any>(
    private val span: LazyGridItemSpanScope.(T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = scope.span(items[index])
}
