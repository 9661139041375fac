/*
 * Lowers a line's quantity by one after checking its discount, the bill total and the paid quotas.
 * On success it saves the line, refreshes covers for cover lines and updates the display.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.lineTotal
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.isCover
import it.cytelin.pos.data.isSubtotal
import kotlin.math.roundToLong

/**
 * Decrementa di uno la quantita' di una riga: a quantita' 1 la rimuove; rifiuta se lo sconto supera
 * il nuovo importo o se il totale scenderebbe sotto zero o sotto le quote gia' incassate.
 */
internal suspend fun PosViewModel.doDecrementQty(orderLine: OrderLine) {
    if (orderLine.isSubtotal()) return
    // Looks up the current line by id so the checks use its latest quantity. An id not in lines
    // does nothing.
    val l = lines.value.firstOrNull { it.id == orderLine.id } ?: return
    if (l.qty <= 1.0) { removeLine(l); return }               // riga "azzerata": e' rimossa
    val newQty = l.qty - 1.0
    if ((l.unitCents * newQty).roundToLong() < l.discountCents) {
        message = "Togliere prima lo sconto della riga"; return
    }
    val amt = lineTotal(newQty, l.unitCents, l.discountCents, l.isReturn)
    // The new bill total is the current sum minus this line's old total plus its new one: 5000 -
    // 1200 + 800 = 4600.
    val total = lines.value.sumOf { it.total() } - l.total() + amt
    if (total < 0) { message = "Non ammesso: resterebbe un totale negativo"; return }
    // Only quotas marked paid count here. With 3000 already paid, a new total of 2500 is refused.
    val paid = quotas.value.filter { it.paid }.sumOf { it.amountCents }
    if (paid > 0 && total < paid) {
        message = "Non ammesso: il conto scenderebbe sotto le quote già incassate"; return
    }
    dao.updateLine(l.copy(qty = newQty))
    if (l.isCover()) refreshCovers()
    displayItem(l.description, newQty, l.unitCents, amt)
}
