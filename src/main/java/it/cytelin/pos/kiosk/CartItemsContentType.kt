/*
 * Maps a list index to the content-type lambda's result for that item.
 */
package it.cytelin.pos.kiosk

class CartItemsContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? = contentType(items[i])
}
