/*
 * Binds one product to the pick callback, giving a row a no-argument click handler.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Product

import kotlin.Unit

internal class SearchDialogPickAction(
    private val onPick: (Product) -> Unit,
    private val product: Product,
) : () -> Unit {
    override fun invoke() {
        onPick(product)
    }
}
