package it.cytelin.pos.data

/**
 * Tavolino del ristorante.
 * [roomId] collega il tavolo alla sala; null = nessuna sala.
 */
data class DiningTable(
    val id: String = newId(),
    val number: Int,
    val name: String,
    val roomId: String? = null,
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val version: Long = 0L,
)
