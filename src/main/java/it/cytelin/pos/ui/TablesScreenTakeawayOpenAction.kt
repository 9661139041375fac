/*
 * Opens the given order through the view model, then calls onOpen, in that order.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Order

internal class TablesScreenTakeawayOpenAction(
    private val vm: PosViewModel,
    private val order: Order,
    private val onOpen: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        vm.openOrder(order)
        onOpen()
    }
}
