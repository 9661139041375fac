package it.cytelin.pos.core

/** Dati REA. */
data class FpRea(
    val office: String,
    val number: String,
    val capitalCents: Long? = null,
    val soleShareholder: String = "",
    val liquidation: String = "LN",
)
