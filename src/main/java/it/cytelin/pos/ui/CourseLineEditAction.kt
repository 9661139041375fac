/*
 * Captures one order line so a no-argument handler passes it to onEdit.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.OrderLine

import kotlin.Unit

internal class CourseLineEditAction(
    private val onEdit: (OrderLine) -> Unit,
    private val line: OrderLine,
) : () -> Unit {
    override fun invoke() {
        onEdit(line)
    }
}
