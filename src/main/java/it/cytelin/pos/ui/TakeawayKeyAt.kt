/*
 * Maps a list index to the key of the order at that position in items.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Order

class TakeawayKeyAt(
    private val key: (Order) -> Any?,
    private val items: List<Order>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
