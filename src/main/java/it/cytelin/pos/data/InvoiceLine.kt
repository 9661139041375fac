package it.cytelin.pos.data

/** Una riga di fattura. */
data class InvoiceLine(
    val id: String = newId(),
    val invoiceId: String,
    val position: Int,
    val description: String,
    val qty: Double,
    val grossCents: Long,
    val netCents: Long,
    val vatRate: Double,
    val nature: String = ""
)
