/*
 * Returns null for every index after reading items at it, so an index outside the list throws.
 */
package it.cytelin.pos.ui

class ReceiptIndexedItemContentType(items: List<Any?>) : (Int) -> Any? {

    private val items = items

    override fun invoke(p1: Int): Any? { items.get(p1); return null }
}
