/*
 * Captures one order line so a click handler without arguments reports it to onLineClick.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.OrderLine

import kotlin.Unit

internal class CourseLineClickAction(
    private val onLineClick: (OrderLine) -> Unit,
    private val line: OrderLine,
) : () -> Unit {
    override fun invoke() {
        onLineClick(line)
    }
}
