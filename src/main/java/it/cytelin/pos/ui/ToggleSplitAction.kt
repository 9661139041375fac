/*
 * Callback that passes its captured order line to vm.toggleSplit when invoked.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.OrderLine

internal class ToggleSplitAction(vm: PosViewModel, line: OrderLine) : () -> Unit {

    private val vm = vm

    private val line = line

    override fun invoke() {
        vm.toggleSplit(line)
    }
}
