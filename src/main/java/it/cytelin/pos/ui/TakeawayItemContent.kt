/*
 * Builds the lazy-list item for the order at the given index: a clickable Card whose click action
 * is a TablesScreenTakeawayOpenAction and whose body is a TakeawayCardContent. The totals map
 * and the shared confirmDelete state pass through unchanged to the card body.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import it.cytelin.pos.data.Order

class TakeawayItemContent(
    private val items: List<Order>,
    private val vm: PosViewModel,
    private val onOpen: () -> Unit,
    private val totals: Map<String, Long>,
    private val confirmDelete: MutableState<Order?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val o = items[index]
        Card(
            onClick = (remember(vm, o, onOpen) {
                TablesScreenTakeawayOpenAction(vm, o, onOpen)
            }),
            content = (TakeawayCardContent(totals, o, confirmDelete)),
            enabled = true
        )
    }
}
