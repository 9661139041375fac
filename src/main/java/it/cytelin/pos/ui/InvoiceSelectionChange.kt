/*
 * Records a Boolean selection change for one invoice in the shared map, keyed by the invoice id.
 */
package it.cytelin.pos.ui

import androidx.compose.runtime.snapshots.SnapshotStateMap
import it.cytelin.pos.data.Invoice

internal class InvoiceSelectionChange(
    private val selected: SnapshotStateMap<String, Boolean>,
    private val inv: Invoice,
) : (Boolean) -> Unit {
    override fun invoke(checked: Boolean) {
        selected[inv.id] = checked
    }
}
