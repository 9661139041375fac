/*
 * Stateless singleton whose invoke ignores the item it receives.
 */
package it.cytelin.pos.kiosk

// Default lambda for cart list items; always returns null.
internal object CartItemsDefaultContentType : Function1<Any, Void?> {
    override fun invoke(item: Any): Void? = null
}
