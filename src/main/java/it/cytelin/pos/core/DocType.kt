/*
 * Holds document type codes for invoices and credit notes.
 */
package it.cytelin.pos.core

/** Document type codes. */
object DocType {
    const val INVOICE = "TD01"
    const val CREDIT_NOTE = "TD04"
}
