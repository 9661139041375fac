/*
 * Draws the product card for one grid cell, picking the product from items by index. It applies
 * the same change-bit skip test as the other cell drawers. It then passes ProductCard the product,
 * a colour from productColor looked up against allCats, the quantity stored in qtyByProduct under
 * the product id, and the sold-out flag from catalog.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import it.cytelin.pos.core.KioskCatalog
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.Settings
import kotlin.jvm.functions.Function4

internal class ProductGridItem(private val items: List<Product>, private val vm: KioskViewModel, private val c: KColors, private val s: Settings, private val allCats: List<Category>, private val qtyByProduct: Map<String, Int?>, private val catalog: KioskCatalog) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(it: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
    var dirty = changed
    if (changed and 0b0110 == 0) dirty = dirty or 
      if (composer.changed(it)) 0b0100 else 0b0010
    if (changed and 0b00110000 == 0) dirty = dirty or 
      if (composer.changed(index)) 0b00100000 else 0b00010000
    if (dirty and 0b10010011 != 0b10010010 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
      }
      val p: Product = items[index]
      composer.startReplaceGroup(-1996871129)
      sourceInformation(composer, "C*462@24029L100:KioskCustomer.kt#8byoy4")
      // A product with no entry or a null entry in qtyByProduct shows a quantity of 0, so the map
      // need not list every product.
      ProductCard(vm, c, s, p, productColor(p, allCats), qtyByProduct[p.id] ?: 0, catalog.isSoldOut(p.id), composer, KioskViewModel.`$stable`)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
