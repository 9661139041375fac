/*
 * Marks the given invoices sent in one DAO call stamped with the current time, then rereads the
 * open invoice detail if it is among them.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Invoice
import it.cytelin.pos.data.now

/**
 * Segna le fatture come inviate e, se il dettaglio aperto riguarda una di esse,
 * lo aggiorna con la fattura riletta dal database.
 */
internal class MarkInvoicesSentAction(
    private val list: List<Invoice>,
    private val model: PosViewModel,
) {
    suspend fun execute() {
        if (list.isEmpty()) return
        val dao = model.dao
        dao.markInvoicesSent(list.map { it.id }, now())

        val detail = model.invoiceDetail ?: return
        if (list.none { it.id == detail.invoice.id }) return
        // If the reread finds nothing, the detail keeps its current invoice.
        val aggiornata = model.dao.invoice(detail.invoice.id) ?: detail.invoice
        model.invoiceDetail = detail.copy(invoice = aggiornata)
    }
}
