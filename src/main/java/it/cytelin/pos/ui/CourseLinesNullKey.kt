/*
 * A stateless shared instance; its argument, the item, is never read.
 */
package it.cytelin.pos.ui

/**
 * Returns null for any item.
 */
object CourseLinesNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
