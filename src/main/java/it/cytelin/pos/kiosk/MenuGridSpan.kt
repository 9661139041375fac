/*
 * Adapts a span function over menu-and-products pairs to the index form of a lazy grid. It looks
 * up the pair at index and passes it, with the unchanged scope, to span.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.Product

internal class MenuGridSpan(private val span: Function2<LazyGridItemSpanScope, Pair<Menu, List<Product>>, GridItemSpan>, private val items: List<Pair<Menu, List<Product>>>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    return span(scope, items[index])
  }
}
