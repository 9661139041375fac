/*
 * A single shared instance that ignores its argument and always yields null.
 */
package it.cytelin.pos.ui

/**
 * Returns null for any item.
 */
object SearchDialogNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
