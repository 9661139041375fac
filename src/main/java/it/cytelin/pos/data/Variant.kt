/*
 * Immutable product variant record carrying code, name, price in cents, display grouping and
 * change-tracking flags.
 */
package it.cytelin.pos.data

data class Variant(
    val id: String = newId(),
    val code: Int,
    val name: String,
    val priceCents: Long = 0,
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val version: Long = 0,
    val group: String = "",
    val position: Int = 0,
    val image: String = "",
)
