package it.cytelin.pos.core

/** Pagamento. */
data class FiscalPay(
    val description: String,
    val type: Int,
    val index: Int,
    val amountCents: Long,
)
