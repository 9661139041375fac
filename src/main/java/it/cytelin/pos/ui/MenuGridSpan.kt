/*
 * Adapts a per-item span lambda to a per-index one. invoke looks up items[index] and runs span with
 * scope as receiver.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Span dell'item alla posizione data. */
private class MenuGridSpan(
    private val span: (LazyGridItemSpanScope.(Any) -> GridItemSpan),
    private val items: List<Any>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * An index outside items throws.
     */
    override fun invoke(scope: LazyGridItemSpanScope, index: Int) = scope.span(items[index])
}
