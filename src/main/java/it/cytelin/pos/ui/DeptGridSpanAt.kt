/*
 * Turns an index into a grid span by passing the span scope and the element of items at that index
 * to span.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import kotlin.jvm.functions.Function2

private class DeptGridSpanAt(
    val span: Function2<LazyGridItemSpanScope, Any?, GridItemSpan>,
    val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int, ): GridItemSpan {
        return span.invoke(scope, items.get(index))
    }

}
