/*
 * Imports receipts and invoices from JSON, skipping any whose stored updatedAt is equal or newer,
 * so replaying a batch writes nothing. Each accepted header is upserted and its lines, plus
 * payments for receipts, are deleted and reinserted.
 */
package it.cytelin.pos.data

import org.json.JSONObject

/** Scontrini e fatture da importare → upsert idempotente (last-write-wins per updatedAt):
 *  righe e pagamenti vengono sostituiti. Restituisce il numero di documenti scritti. */
suspend fun Repo.importDocs(docs: List<JSONObject>): Int {
    var written = 0
    for (doc in docs) {
        // A missing entity, or any other entity, is ignored and not counted.
        when (doc.optString("entity")) {
            "receipts" -> {
                val (header, lines, payments) = DocPayload.parseReceipt(doc)
                val existing = dao.receiptUpdatedAt(header.id)
                // Equal timestamps also skip, e.g. stored 100 versus incoming 100.
                if (existing != null && existing >= header.updatedAt) continue
                dao.upsertReceipt(header)
                dao.deleteReceiptLines(header.id); dao.insertReceiptLines(lines)
                dao.deletePayments(header.id); dao.insertPayments(payments)
                written++
            }
            "invoices" -> {
                val (header, lines) = DocPayload.parseInvoice(doc)
                val existing = dao.invoiceUpdatedAt(header.id)
                if (existing != null && existing >= header.updatedAt) continue
                dao.upsertInvoice(header)
                dao.deleteInvoiceLines(header.id); dao.insertInvoiceLines(lines)
                written++
            }
        }
    }
    return written
}
