/*
 * Builds a key from both the position and the item at that position.
 */
package it.cytelin.pos.ui

class ReceiptIndexedItemKey(key: (Int, Any?) -> Any, items: List<Any?>) : (Int) -> Any {

    private val key = key

    private val items = items

    override fun invoke(index: Int): Any = key.invoke(index, items.get(index))
}
