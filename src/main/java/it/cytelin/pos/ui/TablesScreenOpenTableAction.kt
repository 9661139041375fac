/*
 * Tap action for a table: asks the view model to open it, then runs onOpen.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.DiningTable

internal class TablesScreenOpenTableAction(
    private val vm: PosViewModel,
    private val table: DiningTable,
    private val onOpen: () -> Unit,
) : () -> Unit {
    override operator fun invoke() {
        vm.openTable(table)
        onOpen()
    }
}
