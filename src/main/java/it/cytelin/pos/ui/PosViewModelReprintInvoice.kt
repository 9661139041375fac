/*
 * Reprints an archived invoice with payments taken from its linked receipt.
 */
package it.cytelin.pos.ui

/** Ristampa di una fattura dall'archivio, con i pagamenti dello scontrino
 *  collegato (nessuno se la fattura non ha uno scontrino). */
internal class PosViewModelReprintInvoice(
    private val detail: PosViewModel.InvoiceDetail,
    private val model: PosViewModel
) {
    suspend fun run() {
        val payments = detail.invoice.receiptId?.let { model.dao.payments(it) }
        // abs makes amounts positive, e.g. stored -1250 prints as 1250; a missing receipt gives an
        // empty list.
        val pms = (payments ?: emptyList()).map { it.method to kotlin.math.abs(it.amountCents) }
        model.printInvoice(detail.invoice, detail.lines, pms, false, 1)
    }
}
