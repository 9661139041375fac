/*
 * Turns a per-item key function into a lookup by position in a fixed list.
 */
package it.cytelin.pos.ui

private class ItemKeyFunction(private val key: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
