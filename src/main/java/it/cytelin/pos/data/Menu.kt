/*
 * Holds a named menu with three discounts in cents, slots as text defaulting to "[]", plus
 * timestamp, deletion, dirty and version fields.
 */
package it.cytelin.pos.data

data class Menu(
    val id: String = newId(),
    val name: String,
    /** Sconti in centesimi. */
    val discount1Cents: Long = 0L,
    val discount2Cents: Long = 0L,
    val discount3Cents: Long = 0L,
    val slots: String = "[]",
    val position: Int = 0,
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = false,
    val version: Long = 0L
)
