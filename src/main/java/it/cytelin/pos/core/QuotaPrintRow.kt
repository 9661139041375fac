package it.cytelin.pos.core

/**
 * Riga di stampa delle quote: gruppo, importo in centesimi e numero di quote.
 */
data class QuotaPrintRow(
    val group: Int,
    val cents: Long,
    val count: Int,
)
