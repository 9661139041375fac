package it.cytelin.pos.core

/** Un tipo di coperto attivo, con il suo prezzo. */
data class CoverType(
    /** Slot 1..4. */
    val index: Int,
    val name: String,
    val priceCents: Long,
)
