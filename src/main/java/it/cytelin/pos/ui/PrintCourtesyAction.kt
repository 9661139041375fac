/*
 * Prints a courtesy ticket for an open receipt detail, refusing voided receipts, and confirms with
 * the receipt number only when the print call reports success.
 */
package it.cytelin.pos.ui

/**
 * Stampa lo scontrino di cortesia del documento aperto; gli scontrini annullati
 * non ne hanno.
 */
internal class PrintCourtesyAction(
    private val detail: ReceiptDetail,
    private val model: PosViewModel,
) {
    suspend fun execute() {
        if (detail.receipt.voided) {
            model.message = "Scontrino annullato: niente scontrino di cortesia"
            return
        }
        if (model.printCourtesyTicket(detail.receipt, detail.lines)) {
            model.message = "Scontrino di cortesia n. ${detail.receipt.number} stampato"
        }
    }
}
