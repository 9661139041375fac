/*
 * Builds document numbers from a progressive sequence and an optional series. series cleans free
 * text and adds the credit-note marker only when credit notes are numbered separately. number then
 * joins the sequence to that result.
 */
package it.cytelin.pos.core

/**
 * Calcolo puro della numerazione documenti: serie opzionale + numero
 * progressivo.
 *
 * Formati:
 *  - senza serie:   «47»
 *  - con la serie:  «47/A» / «47/NC» / «47/A/NC»
 */
object InvoiceSeries {

    /**
     * Serie pulita: A..Z/0..9, troncata a 3 caratteri; vuota = nessuna serie.
     */
    fun clean(text: String?): String =
        (text ?: "").uppercase()
            .filter { it in 'A'..'Z' || it in '0'..'9' }
            .take(3)

    /**
     * Serie finale del documento: per una nota di credito con numerazione
     * separata si aggiunge «/NC» (solo «NC» se la serie è vuota).
     */
    fun series(cashSeries: String, creditNote: Boolean, ncSeparate: Boolean): String {
        val s = clean(cashSeries)
        return if (creditNote && ncSeparate) {
            // Example: cash series "a-1" cleans to "A1", so a separately numbered credit note gets
            // "A1/NC", and number(47, "A1/NC") gives "47/A1/NC".
            if (s.isEmpty()) "NC" else "$s/NC"
        } else s
    }

    /** Numero documento: «47» senza serie, «47/A» con la serie. */
    fun number(seq: Int, series: String): String =
        if (series.isEmpty()) "$seq" else "$seq/$series"
}
