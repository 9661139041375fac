/*
 * Saves a receipt note, copies it to any linked invoice and refreshes the open detail.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.NOTE_MAX
import it.cytelin.pos.data.Receipt
import it.cytelin.pos.data.now

/** Nota-documento di uno scontrino (al massimo 200 caratteri), riportata
 *  anche sulla fattura collegata, se esiste. Vuota = niente nota. */
internal class PosViewModelSetDocumentNote(
    private val text: String,
    private val model: PosViewModel,
    private val receipt: Receipt
) {
    suspend fun run() {
        val note = text.trim().take(NOTE_MAX)
        // One timestamp serves both writes and the in-memory copy, keeping updatedAt equal.
        val now = now()
        model.dao.setReceiptNote(receipt.id, note, now)
        model.dao.invoiceOfReceipt(receipt.id)?.let {
            model.dao.setInvoiceNote(it.id, note, now)
        }
        // Only a detail for this receipt is replaced; others, or null, stay unchanged.
        model.docDetail = model.docDetail?.let {
            if (it.receipt.id == receipt.id)
                it.copy(receipt = it.receipt.copy(note = note, updatedAt = now, dirty = true))
            else it
        }
    }
}
