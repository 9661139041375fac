/*
 * Deletes an order line, defaulting to the model's target line, after two checks on the bill total
 * in cents, then updates covers, the display total and the selection.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.isCover

/**
 * Rimuove una riga dal conto. Con `null` opera sulla riga di destinazione
 * corrente. Non si elimina se il totale diventerebbe negativo o scenderebbe
 * sotto le quote già incassate.
 */
internal class RemoveLineAction(
    private val line: OrderLine?,
    private val model: PosViewModel,
) {
    suspend fun execute() {
        val target = line ?: model.targetLine()
        if (target == null) {
            model.message = "Il conto è vuoto"
            return
        }
        val dao = model.dao
        val totale = model.lines.value.sumOf { it.total() }
        // This can only fail when other lines are negative: lines of 500 and -300 total 200, and
        // removing the 500 would leave -300, so it is refused.
        if (totale - target.total() < 0) {
            model.message = "Eliminazione non ammessa: resterebbe un totale negativo"
            return
        }
        val incassato = model.quotas.value.filter { it.paid }.sumOf { it.amountCents }
        // Example: total 1000 with 600 already paid; removing a 500 line leaves 500, below 600, so
        // it is refused.
        if (incassato > 0 && totale - target.total() < incassato) {
            model.message = "Eliminazione non ammessa: il conto scenderebbe sotto le quote già incassate"
            return
        }
        dao.deleteLine(target)
        // Rimuovendo un coperto si ricalcolano i coperti.
        if (target.isCover()) model.refreshCovers()
        model.displayTotal("TOTALE", model.lines.value.sumOf { it.total() } - target.total())
        if (model.selectedLineId == target.id) model.selectedLineId = null
    }
}
