/*
 * Key selector that returns null for every item, whatever it is.
 */
package it.cytelin.pos.kiosk

object ComboItemsDefaultKey : Function1<Any?, Nothing?> {
    override operator fun invoke(p: Any?): Nothing? = null
}
