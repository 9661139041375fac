/*
 * Maps a list index to the content type of the order at that position, through contentType.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Order

class TakeawayContentTypeAt(
    private val contentType: (Order) -> Any?,
    private val items: List<Order>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
