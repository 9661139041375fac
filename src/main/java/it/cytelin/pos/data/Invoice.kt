/*
 * Holds one electronic invoice or credit note as an immutable record: a copy of the customer's
 * details, totals in cents, links to the source receipt and any related invoice, and the
 * transmission sequence, file name and generated XML. When not passed, id, date and updatedAt are
 * filled by newId() and now() at construction, and dirty starts as true. Two computed properties
 * derive credit-note status and a display title from type and number.
 */
package it.cytelin.pos.data

/**
 * Fattura (o nota di credito) elettronica, con i dati del cliente, i totali
 * e il file XML generato.
 */
data class Invoice(
    val id: String = newId(),
    /** TD04 = nota di credito */
    val type: String,
    val year: Int,
    val series: String,
    val seq: Int,
    /** Numero ufficiale della fattura. */
    val number: String,
    val date: Long = now(),

    val customerId: String? = null,
    val customerName: String,
    val customerVat: String = "",
    val customerFiscalCode: String = "",
    val customerAddress: String = "",
    val customerSdi: String = "",
    val customerPec: String = "",
    val customerPhone: String = "",
    val customerEmail: String = "",

    /** Totali in centesimi. */
    val netCents: Long,
    val vatCents: Long,
    val totalCents: Long,

    /** Causale (testo libero) sulla fattura. */
    val causale: String = "",
    /** Scontrino di origine. */
    val receiptId: String? = null,
    /** Fattura correlata. */
    val relatedId: String? = null,
    val relatedNumber: String = "",
    val relatedDate: Long? = null,

    /** Progressivo di trasmissione. */
    val sendSeq: Int,
    /** Nome del file XML. */
    val fileName: String,
    /** XML della fattura. */
    val xml: String,

    /** Timestamp di invio. */
    val sentAt: Long? = null,

    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val note: String = "",
) {
    /**
     * Only the exact code "TD04" counts, so any other value, including an empty one, gives false;
     * it is recomputed on each access, so copy() with a new type changes it.
     */
    val isCreditNote: Boolean get() = type == "TD04"
    /**
     * Example: type "TD04" and number "7" give "Nota di credito n. 7", while any other type gives
     * "Fattura n. 7"; an empty number leaves "Fattura n. ".
     */
    val title: String get() = (if (isCreditNote) "Nota di credito" else "Fattura") + " n. $number"
}
