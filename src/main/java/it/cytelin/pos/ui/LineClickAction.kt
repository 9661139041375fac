/*
 * Binds one order line to onLineClick, giving the caller a no-argument callback for that line.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.OrderLine

internal class LineClickAction(onLineClick: (OrderLine) -> Unit, line: OrderLine) : () -> Unit {

    private val onLineClick = onLineClick

    private val line = line

    override fun invoke() {
        onLineClick.invoke(line)
    }
}
