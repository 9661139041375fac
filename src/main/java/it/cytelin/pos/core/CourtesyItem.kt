package it.cytelin.pos.core

/** Riga della ricevuta di cortesia (NON fiscale). */
data class CourtesyItem(
    val description: String,
    val qty: Double,
    val isReturn: Boolean = false
)
