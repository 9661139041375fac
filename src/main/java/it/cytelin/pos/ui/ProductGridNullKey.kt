/*
 * Ignores its argument and maps every item, null included, to null.
 */
package it.cytelin.pos.ui

object ProductGridNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
