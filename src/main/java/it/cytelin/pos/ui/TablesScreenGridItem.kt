/*
 * Draws one table cell of the lazy grid from precomputed maps keyed by id. For the table at the
 * given index it finds the open order, that order's total and its lines, then picks a background
 * colour from them. It shows the name and either "libero" or the total. A tap opens the table
 * through the view model and then runs onOpen. A long press writes the table into the shared
 * renameState.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.DiningTable
import it.cytelin.pos.data.Order
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.OrderStatus
import it.cytelin.pos.data.isKitchen

class TablesScreenGridItem(
    private val items: List<DiningTable>,
    private val orderByTable: Map<String, Order>,
    private val coursesOn: Boolean,
    private val th: Int,
    private val vm: PosViewModel,
    private val onOpen: () -> Unit,
    private val totals: Map<String, Long>,
    private val linesByOrder: Map<String, List<OrderLine>>,
    private val renameState: MutableState<DiningTable?>,
    private val nameSp: Int,
    private val subSp: Int,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        val t = items[index]
        val order = orderByTable[t.id]
        // total is null when the table has no order or totals has no entry for that order, and a
        // null total is what marks the cell as free below.
        val total = order?.let { totals[it.id] }
        // orEmpty gives an empty list when there is no order, so hasPending becomes false and
        // lines.none becomes true.
        val lines = order?.let { linesByOrder[it.id] }.orEmpty()
        // A pending line is a kitchen line that is not a return and has not been sent to the
        // kitchen yet.
        val hasPending = lines.any { it.isKitchen() && !it.isReturn && !it.sentToKitchen }
        // Example: with calledCourse 2 and kitchen lines in courses 1 and 2 this is true, but one
        // kitchen line in course 3 makes it false. A calledCourse of 0 always gives false.
        val coursesDone = coursesOn && order != null && order.calledCourse > 0 && lines.none { it.isKitchen() && it.course > order.calledCourse }
        // Cell colour: free, pre-bill, unsent kitchen lines, called courses done, otherwise busy
        val bg = if (total == null) PosColors.free else if (order?.status == OrderStatus.PRECONTO) PosColors.preconto else if (hasPending) PosColors.pending else if (coursesDone) PosColors.coursesDone else PosColors.busy
        // The if chain above sets precedence, so a PRECONTO status wins over pending lines, and
        // onColor(bg) picks the text colour for both labels from that result.
        val onCell = onColor(bg)
        Column(
            modifier = Modifier
                .height(th.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(bg)
                .combinedClickable(
                    onLongClick =
                        remember(t) {
                            // Keyed on t only, so the stored action is rebuilt when the table
                            // value changes but not when renameState changes.
                            TablesScreenRenameAction(
                                t,
                                renameState,
                            )
                        },
                    onClick =
                        remember(vm, t, onOpen) {
                            // Keyed on vm, t and onOpen, so a new callback or table replaces the
                            // stored action instead of reusing a stale one.
                            TablesScreenOpenTableAction(
                                vm,
                                t,
                                onOpen,
                            )
                        },
                )
                .padding(10.dp),
            verticalArrangement = Arrangement.SpaceBetween,
        ) {
            // The name may wrap to two lines and is cut with an ellipsis beyond that.
            Text(
                t.name,
                color = onCell,
                fontWeight = FontWeight.Bold,
                fontSize = nameSp.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The course suffix reads vm.settings.value.coursesOn, not the coursesOn field.
            // Example: with a total, courses on and calledCourse 2, the text is "€ " plus toEuro()
            // plus " · 2ª".
            val sub =
                if (total == null) {
                    "libero"
                } else {
                    "€ " + total.toEuro() +
                        if (order != null &&
                            order.calledCourse > 0 &&
                            vm.settings.value.coursesOn
                        ) {
                            " · ${order.calledCourse}ª"
                        } else {
                            ""
                        }
                }
            // The sub text is kept to a single line.
            Text(sub, color = onCell, fontSize = subSp.sp, maxLines = 1)
        }
    }
}
