/*
 * Returns null for every index after reading items at it, so an index outside the list throws.
 */
package it.cytelin.pos.ui

class ReceiptIndexedItemContentType(items: List<Any?>) : (Int) -> Any? {

    private val items = items

    override fun invoke(index: Int): Any? { items.get(index); return null }
}
