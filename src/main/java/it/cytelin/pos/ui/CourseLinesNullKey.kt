/*
 * A stateless shared instance; its argument, named index, is never read.
 */
package it.cytelin.pos.ui

/**
 * Returns null for any item.
 */
object CourseLinesNullKey : (Any?) -> Nothing? {
    override fun invoke(index: Any?): Nothing? = null
}
