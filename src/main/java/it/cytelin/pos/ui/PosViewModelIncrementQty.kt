/*
 * Raises a line's quantity by one unless it is a subtotal or readOnlyBlocked() is true. It then
 * refreshes covers when needed and shows the new line total.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.lineTotal
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.isCover
import it.cytelin.pos.data.isSubtotal

/** Incrementa di uno la quantita' di una riga e la segna come non ancora stampata. */
internal suspend fun PosViewModel.doIncrementQty(orderLine: OrderLine) {
    if (orderLine.isSubtotal() || readOnlyBlocked()) return
    val l = lines.value.firstOrNull { it.id == orderLine.id } ?: return
    dao.updateLine(l.copy(qty = l.qty + 1.0, sentToKitchen = false))
    if (l.isCover()) refreshCovers()
    // This adds one to l.qty because l still holds the old quantity.
    displayItem(l.description, l.qty + 1.0, l.unitCents,
        lineTotal(l.qty + 1.0, l.unitCents, l.discountCents, l.isReturn))
}
