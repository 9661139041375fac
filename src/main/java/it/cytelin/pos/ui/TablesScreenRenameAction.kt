/*
 * Holds one table and the shared state; invoking it stores that table so readers of renameState
 * see it.
 */
package it.cytelin.pos.ui

import androidx.compose.runtime.MutableState
import it.cytelin.pos.data.DiningTable

// Long press on a table: marks it as the one to rename.
internal class TablesScreenRenameAction(
    private val table: DiningTable,
    private val renameState: MutableState<DiningTable?>,
) : () -> Unit {
    override operator fun invoke() {
        renameState.value = table
    }
}
