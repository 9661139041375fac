package it.cytelin.pos.core

// Una riga del ticket. subtotalCents e' facoltativo e resta null se non indicato.
data class TicketItem(
    val description: String,
    val qty: Double,
    val unitCents: Long,
    val totalCents: Long,
    val note: String = "",
    val subtotalCents: Long? = null,
)
