package it.cytelin.pos.core

/** Documento fiscale: righe, pagamenti, righe di piede e operatore. */
data class FiscalDoc(
    val items: List<FiscalRow>,
    val payments: List<FiscalPay>,
    val footer: List<String> = emptyList(),
    val operator: Int = 1,
)
