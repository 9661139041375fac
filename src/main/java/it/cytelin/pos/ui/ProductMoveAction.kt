/*
 * Adapts a two-string callback into vm.moveProduct, always passing the captured product list with
 * from and to.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Product

internal class ProductMoveAction(
    private val vm: PosViewModel,
    private val products: List<Product>,
) : (String, String) -> Unit {
    override fun invoke(
        from: String,
        to: String,
    ) {
        vm.moveProduct(products, from, to)
    }
}
