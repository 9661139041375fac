/*
 * Draws the product card for one grid cell, picking the product from items by index. It then
 * passes ProductCard the product, a colour from productColor looked up against allCats, the
 * quantity stored in qtyByProduct under the product id, and the sold-out flag from catalog.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import it.cytelin.pos.core.KioskCatalog
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.Settings

internal class ProductGridItem(private val items: List<Product>, private val vm: KioskViewModel, private val c: KColors, private val s: Settings, private val allCats: List<Category>, private val qtyByProduct: Map<String, Int?>, private val catalog: KioskCatalog) {
  @Composable
  operator fun invoke(it: LazyGridItemScope, index: Int) {
      val p: Product = items[index]
      // A product with no entry or a null entry in qtyByProduct shows a quantity of 0, so the map
      // need not list every product.
      ProductCard(vm, c, s, p, productColor(p, allCats), qtyByProduct[p.id] ?: 0, catalog.isSoldOut(p.id))
  }
}
