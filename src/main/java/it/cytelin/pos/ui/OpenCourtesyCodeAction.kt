/*
 * Turns a typed courtesy code into a receipt number, looks up the receipt and opens its detail
 * with its lines and payments; each failed step sets a message and stops.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.CourtesyCode

/**
 * Apre il dettaglio dello scontrino a partire dal suo codice di cortesia.
 * A parità di numero si apre il più recente e si avvisa che ce n'è più d'uno.
 */
internal class OpenCourtesyCodeAction(
    private val code: String,
    private val model: PosViewModel,
) {
    suspend fun execute() {
        // A null from parse means the code is invalid; the return inside run leaves execute
        // entirely.
        val number =
            CourtesyCode.parse(code) ?: run {
                model.message = "Codice non valido: $code"
                return
            }
        val dao = model.dao
        val receipt =
            dao.receiptByNumber(number) ?: run {
                model.message = "Nessuno scontrino con il numero $number"
                return
            }
        // The warning still lets the detail open; the stamp shows which receipt was picked.
        if (dao.receiptCountByNumber(number) > 1) {
            model.message =
                "Più scontrini con il numero $number: aperto il più recente (${model.stamp(receipt.dateTime)})"
        }
        model.docDetail =
            ReceiptDetail(
                receipt,
                dao.receiptLines(receipt.id),
                dao.payments(receipt.id),
            )
    }
}
