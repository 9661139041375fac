/*
 * Maps a grid index to the content type, possibly null, that contentType gives for the
 * menu-and-products pair at that index.
 */
package it.cytelin.pos.kiosk

import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.Product

internal class MenuGridContentType(private val contentType: Function1<Pair<Menu, List<Product>>, Any?>, private val items: List<Pair<Menu, List<Product>>>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
