/*
 * Reprints a stored receipt through the model's ticket builder and output.
 */
package it.cytelin.pos.ui

/** Ristampa di uno scontrino [detail] (INTERNO; nessun controllo di autorizzazione). */
internal class PosViewModelReprint(private val detail: ReceiptDetail, private val model: PosViewModel) {
    suspend fun run() {
        // Voided receipts get the cancelled-copy banner, all others the non-fiscal-copy banner.
        val tag = if (detail.receipt.voided) "COPIA - DOCUMENTO ANNULLATO" else "COPIA - DOCUMENTO NON FISCALE"
        model.output { width -> model.receiptTicket(detail, tag, false, width) }
    }
}
