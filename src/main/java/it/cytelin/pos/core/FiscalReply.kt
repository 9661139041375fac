/*
 * Holds the outcome of one reply; text fields default to empty.
 */
package it.cytelin.pos.core

data class FiscalReply(
    val ok: Boolean,
    val error: String = "",
    val receiptNumber: String = "",
    val zNumber: String = "",
    val status: String = "",
)
