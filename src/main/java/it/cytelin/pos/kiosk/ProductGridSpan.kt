/*
 * Adapts a per-product span function to the index-based form a lazy grid asks for. It passes the
 * scope through unchanged and reads the product from items by index.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope
import it.cytelin.pos.data.Product

internal class ProductGridSpan(private val span: Function2<LazyGridItemSpanScope, Product, GridItemSpan>, private val items: List<Product>) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
  override operator fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
    return span(scope, items[index])
  }
}
