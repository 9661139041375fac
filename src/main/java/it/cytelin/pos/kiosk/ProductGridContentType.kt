/*
 * Maps a grid index to the content type, possibly null, computed for the product at that index.
 */
package it.cytelin.pos.kiosk

import it.cytelin.pos.data.Product

internal class ProductGridContentType(private val contentType: Function1<Product, Any?>, private val items: List<Product>) : Function1<Int, Any?> {
  override operator fun invoke(index: Int): Any? {
    return contentType(items[index])
  }
}
