/*
 * Turns an index-based span request into a per-item one by passing the scope and items[i] to the
 * span lambda.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

class ComboItemsSpan(
    private val span: (LazyGridItemSpanScope, Any?) -> GridItemSpan,
    private val items: List<Any?>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override operator fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
