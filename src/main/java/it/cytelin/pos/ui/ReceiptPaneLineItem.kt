/*
 * Renders the receipt row at an index. In split mode it shows a split-selection row with its
 * selected quantity. Otherwise it shows a swipeable line with its selection state and subtotal. A
 * divider follows either row. Callbacks are wrapped in action objects kept by remember and keyed
 * on their inputs, so recompositions reuse them until the view model, line or callback changes.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.isSubtotal

class ReceiptPaneLineItem(
    private val items: List<OrderLine>,
    private val vm: PosViewModel,
    private val lines: List<OrderLine>,
    private val onLineClick: (OrderLine) -> Unit,
    private val onEdit: (OrderLine) -> Unit,
    private val cs: ColorScheme,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        if (vm.splitMode) {
            // A line missing from the split selection counts as quantity 0.0.
            val qty = vm.splitSel[line.id] ?: 0.0
            val primary = remember(vm, line) { ToggleSplitAction(vm, line) }
            val secondary = remember(vm, line) { ToggleSplitAllAction(vm, line) }
            SplitLineRow(
                line = line,
                selQty = qty,
                onTogglePrimary = primary,
                onMoreSecondary = secondary,
            )
        } else {
            // Only subtotal lines get a computed price from subtotalAt; every other line passes 0.
            val subtotalPrice = if (line.isSubtotal()) {
                lines.subtotalAt(index)
            } else {
                0L
            }
            // The row is highlighted only when its id equals the view model's selected line id.
            val sel = line.id == vm.selectedLineId
            val onClickLine = remember(onLineClick, line) { LineClickAction(onLineClick, line) }
            val onEditLine = remember(line, onEdit) { EditLineAction(line, onEdit) }
            SwipeLine(
                l = line,
                subtotalPrice = subtotalPrice,
                sel = sel,
                vm = vm,
                onClick = onClickLine,
                onEdit = onEditLine,
            )
        }
        HorizontalDivider(color = cs.surfaceVariant)
    }
}
