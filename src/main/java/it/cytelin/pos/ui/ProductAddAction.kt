/*
 * Calls vm.addProduct with the captured product on invoke; when edit is true, invoking does
 * nothing.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Product

internal class ProductAddAction(
    private val edit: Boolean,
    private val vm: PosViewModel,
    private val product: Product,
) : () -> Unit {
    override fun invoke() {
        if (!edit) vm.addProduct(product)
    }
}
