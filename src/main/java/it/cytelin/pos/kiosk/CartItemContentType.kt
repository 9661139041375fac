/*
 * Adapts a per-line content-type function to index lookups over a fixed cart-line list.
 */
package it.cytelin.pos.kiosk

import it.cytelin.pos.data.OrderLine

// Maps a list index to the content type of the cart line at that index.
internal class CartItemContentType(
    private val contentType: (OrderLine) -> Any?,
    private val items: List<OrderLine>,
) : Function1<Int, Any?> {
    /**
     * Null results pass through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
