/*
 * Maps a grid index to the key computed for the menu-and-products pair stored at that index in
 * items.
 */
package it.cytelin.pos.kiosk

import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.Product

internal class MenuGridKey(private val key: Function1<Pair<Menu, List<Product>>, Any>, private val items: List<Pair<Menu, List<Product>>>) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any {
    return key(items[index])
  }
}
