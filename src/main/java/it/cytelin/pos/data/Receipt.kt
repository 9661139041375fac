/*
 * Holds one receipt's header as an immutable value: money fields are whole cents, and id, dateTime
 * and updatedAt are filled by newId() and now() when not passed in.
 */
package it.cytelin.pos.data

data class Receipt(
    val id: String = newId(),
    val number: Int,
    val dateTime: Long = now(),
    val totalCents: Long,
    val discountCents: Long = 0,
    val changeCents: Long = 0,
    val orderType: String = "COUNTER",
    val label: String = "",
    val orderId: String? = null,
    val docType: String = "",
    val voided: Boolean = false,
    val voidedAt: Long? = null,
    val fiscalNumber: String = "",
    val zNumber: String = "",
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val covers: Int = 0,
    val note: String = ""   // nota optional
)
