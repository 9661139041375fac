/*
 * Adapts a per-item span function to the index-based form: it looks up items[it] and passes it
 * with the scope to span, and an index outside items throws.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class TablesScreenItemSpan<T>(
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val items: List<T>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override operator fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan {
        return span.invoke(
            scope,
            items[index],
        )
    }
}
