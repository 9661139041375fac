/*
 * Saves an invoice note from the archive, copies it to any source receipt and refreshes the open
 * invoice detail.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Invoice
import it.cytelin.pos.data.NOTE_MAX
import it.cytelin.pos.data.now

/** Scrive da archivio la nota-documento di una fattura (al massimo 200 caratteri).
 *  Fattura derivata da scontrino: la nota va anche sullo scontrino collegato.
 *  Vuota = nessuna nota. */
internal class PosViewModelSetInvoiceNote(
    private val text: String,
    private val model: PosViewModel,
    private val invoice: Invoice
) {
    suspend fun run() {
        // Trimming comes before the cut, so leading spaces never use up the 200 characters.
        val note = text.trim().take(NOTE_MAX)
        val now = now()
        model.dao.setInvoiceNote(invoice.id, note, now)
        invoice.receiptId?.let { model.dao.setReceiptNote(it, note, now) }
        // Only a detail showing this invoice is patched; null stays null.
        model.invoiceDetail = model.invoiceDetail?.let {
            if (it.invoice.id == invoice.id)
                it.copy(invoice = it.invoice.copy(note = note, updatedAt = now, dirty = true))
            else it
        }
    }
}
