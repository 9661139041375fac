/*
 * Key function that returns null for every item, supplying no custom key.
 */
package it.cytelin.pos.ui

object TakeawayDefaultKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
