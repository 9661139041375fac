package it.cytelin.pos.data

/**
 * Una sala del locale (es. "Sala", "Esterno", "Bar") con i propri
 * tavoli numerati.
 */
data class DiningRoom(
    val id: String = newId(),
    val name: String,
    val position: Int = 0,
    /** Quanti tavoli contiene la sala. */
    val tableCount: Int = 10,
    /** Numero del tavolo più basso, 1 di norma. */
    val firstNumber: Int = 1,
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val version: Long = 0L,
) {
    /** Numero del tavolo più alto di questa sala. */
    val lastNumber: Int get() = firstNumber + tableCount - 1
}
