/*
 * Draws the menu card for one grid cell, where each entry of items pairs a menu with its list of
 * products. The pair at index is split into menu and mp. These are handed to MenuCard together
 * with vm and c.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.Product

internal class MenuGridItem(private val items: List<Pair<Menu, List<Product>>>, private val vm: KioskViewModel, private val c: KColors) {
  @Composable
  operator fun invoke(it: LazyGridItemScope, index: Int) {
      val p: Pair<Menu, List<Product>> = items[index]
      val menu: Menu = p.first
      val mp: List<Product> = p.second
      MenuCard(vm, c, menu, mp)
  }
}
