package it.cytelin.pos.data

/** Una riga di movimento magazzino, con data e direzione (isReturn). */
data class StockMoveRow(
    val productId: String,
    val qty: Double,
    val isReturn: Boolean,
    val dateTime: Long,
)
