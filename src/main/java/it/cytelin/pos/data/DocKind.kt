/*
 * Holds the string codes stored in a receipt's document type field to tell receipts, invoices and
 * credit notes apart.
 */
package it.cytelin.pos.data

/**
 * Tipo del documento (campo [Receipt.docType]):
 * RICEVUTA (vuoto) / FATTURA (FT) / R.STORNO (NC).
 */
object DocKind {
    const val RECEIPT = ""            // documento di incasso standard (default)
    const val CREDIT_NOTE = "NC"      // R. STORNO
    const val INVOICE = "FT"          // fattura di vendita
}
