/*
 * Pairs an invoice line with its computed net cents, VAT rate and nature.
 */
package it.cytelin.pos.core

data class FpCalcLine(
    val line: FpLine,
    val netCents: Long,
    val rate: Double,
    val nature: String,
)
