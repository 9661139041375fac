/*
 * A key function that ignores its argument and returns null for every item.
 */
package it.cytelin.pos.ui

internal class NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
