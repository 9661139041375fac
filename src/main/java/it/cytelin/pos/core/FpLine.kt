package it.cytelin.pos.core

/** Una riga del documento. */
data class FpLine(
    val description: String,
    val qty: Double,
    val grossCents: Long,                  // lordo in centesimi
    val vatRate: Double,
    val nature: String = "",
)
