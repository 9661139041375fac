/*
 * Maps a list position to the key that key computes for that item.
 */
package it.cytelin.pos.ui

class ReceiptItemKey(key: (Any?) -> Any, items: List<Any?>) : (Int) -> Any {

    private val key = key

    private val items = items

    override fun invoke(index: Int): Any = key.invoke(items.get(index))
}
