/*
 * Draws the menu card for one grid cell, where each entry of items pairs a menu with its list of
 * products. After the shared change-bit skip test, the pair at index is split into menu and mp.
 * These are handed to MenuCard together with vm and c.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.Product
import kotlin.jvm.functions.Function4

internal class MenuGridItem(private val items: List<Pair<Menu, List<Product>>>, private val vm: KioskViewModel, private val c: KColors) : Function4<LazyGridItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(it: LazyGridItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C464@19670L22:LazyGridDsl.kt#7791vq")
    var dirty = changed
    if (changed and 0b0110 == 0) dirty = dirty or 
      if (composer.changed(it)) 0b0100 else 0b0010
    if (changed and 0b00110000 == 0) dirty = dirty or 
      if (composer.changed(index)) 0b00100000 else 0b00010000
    // Worked case: changed = 0b10000000 with it and index unchanged gives dirty = 0b10010010, so
    // when the composer is skipping, the whole cell is skipped.
    if (dirty and 0b10010011 != 0b10010010 || !composer.skipping) {
      if (isTraceInProgress()) {
        traceEventStart(699646206, dirty, -1, "androidx.compose.foundation.lazy.grid.items.<anonymous> (LazyGridDsl.kt:464)")
      }
      val p: Pair<Menu, List<Product>> = items[index]
      composer.startReplaceGroup(-2026861044)
      sourceInformation(composer, "C*460@23923L25:KioskCustomer.kt#8byoy4")
      val menu: Menu = p.component1()
      val mp: List<Product> = p.component2()
      MenuCard(vm, c, menu, mp, composer, KioskViewModel.`$stable`)
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
