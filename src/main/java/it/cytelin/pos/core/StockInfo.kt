/*
 * Pairs a stock quantity with its color; text formats qty on each read.
 */
package it.cytelin.pos.core

/** Riga stock pronta per la vista: testo + colore (`text` formattata). */
data class StockInfo(val qty: Double, val color: StockColor) {
    val text: String get() = formatQty(qty)
}
