/*
 * Callback that passes its captured order line to vm.toggleSplitAll when invoked.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.OrderLine

internal class ToggleSplitAllAction(vm: PosViewModel, line: OrderLine) : () -> Unit {

    private val vm = vm

    private val line = line

    override fun invoke() {
        vm.toggleSplitAll(line)
    }
}
