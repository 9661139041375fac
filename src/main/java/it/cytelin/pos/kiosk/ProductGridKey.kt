/*
 * Maps a grid index to the key function's result for the product at that index.
 */
package it.cytelin.pos.kiosk

import it.cytelin.pos.data.Product

internal class ProductGridKey(private val key: Function1<Product, Any>, private val items: List<Product>) : Function1<Int, Any> {
  override operator fun invoke(index: Int): Any {
    return key(items[index])
  }
}
