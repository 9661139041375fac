/*
 * Adapts a per-line key function to index lookups over a fixed list of cart lines.
 */
package it.cytelin.pos.kiosk

import it.cytelin.pos.data.OrderLine

// Maps a list index to the key of the cart line at that index.
internal class CartItemKey(
    private val key: (OrderLine) -> Any,
    private val items: List<OrderLine>,
) : Function1<Int, Any> {
    /**
     * Indexes outside items throw.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
