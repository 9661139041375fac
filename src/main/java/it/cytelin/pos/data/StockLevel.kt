package it.cytelin.pos.data

/** Giacenza locale di un articolo. */
data class StockLevel(
    val productId: String,
    val quantity: Double,
    val minLevel: Double?,
    val stockSince: Long,
    val version: Long,
)
