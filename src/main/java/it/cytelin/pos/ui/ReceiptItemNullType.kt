/*
 * Content-type function that returns null for any item it receives.
 */
package it.cytelin.pos.ui

object ReceiptItemNullType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
