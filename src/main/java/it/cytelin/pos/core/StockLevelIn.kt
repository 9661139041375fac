package it.cytelin.pos.core

/** Scorta impostata di un prodotto (quantità, minimo e `since`), necessaria per il calcolo. */
data class StockLevelIn(val productId: String, val quantity: Double, val minLevel: Double?, val since: Long)
