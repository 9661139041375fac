package it.cytelin.pos.core

/** Riga commessa: rettifica prezzo + reso. */
data class FiscalItem(
    val description: String,
    val qty: Double,
    val unitCents: Long,
    val dept: Int,
    val adjustmentCents: Long = 0,
    val isReturn: Boolean = false,
    val vatRate: Double = 0.0,
) : FiscalRow
