/*
 * Edit callback for one order line; for a line where isSubtotal is true, onEdit is never called.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.isSubtotal

internal class EditLineAction(line: OrderLine, onEdit: (OrderLine) -> Unit) : () -> Unit {

    private val line = line

    private val onEdit = onEdit

    override fun invoke() {
        if (!line.isSubtotal()) onEdit.invoke(line)
    }
}
