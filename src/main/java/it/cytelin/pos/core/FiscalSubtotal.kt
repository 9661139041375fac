package it.cytelin.pos.core

/** Subtotale con rettifica a importo. */
data class FiscalSubtotal(val adjustmentCents: Long = 0) : FiscalRow
