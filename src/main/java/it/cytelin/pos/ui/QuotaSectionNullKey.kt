/*
 * A stateless shared instance that returns null whatever argument it receives.
 */
package it.cytelin.pos.ui

/**
 * Returns null for any item.
 */
object QuotaSectionNullKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
