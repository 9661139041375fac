/*
 * Stores the order in confirmDeleteState on invoke; nothing is deleted here, the state only
 * records which order awaits confirmation.
 */
package it.cytelin.pos.ui

import androidx.compose.runtime.MutableState
import it.cytelin.pos.data.Order

// Marks the takeaway order whose deletion has to be confirmed.
internal class TablesScreenTakeawayDeleteAction(
    private val order: Order,
    private val confirmDeleteState: MutableState<Order?>,
) : () -> Unit {
    override operator fun invoke() {
        confirmDeleteState.value = order
    }
}
