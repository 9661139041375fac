package it.cytelin.pos.cloud

/** Voce sola-lettura del diario movimenti. */
data class StockLogRow(
    val dateTime: Long, val reason: String, val subReason: String,
    val qty: Double, val source: String, val createdBy: String,
    val note: String, val receiptNumber: Int?,
)
