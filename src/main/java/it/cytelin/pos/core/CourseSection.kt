package it.cytelin.pos.core

/**
 * Articoli del conto raggruppati per portata al tavolo, con lo stato della portata.
 */
data class CourseSection(
    val title: String,
    val status: String,
    val items: List<TicketItem>
)
