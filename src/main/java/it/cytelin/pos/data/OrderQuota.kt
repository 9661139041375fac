/*
 * Stores one share of a split bill as its own row tied to an order; the table has no foreign
 * key, so whoever deletes the order deletes its quotas too. The amount is in cents, while paid, locked and the nullable receiptId
 * track how that share is settled.
 */
package it.cytelin.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Quota alla romana: una parte del conto di una comanda, pagata a sé.
 */
@Entity(tableName = "order_quotas")
data class OrderQuota(
    @PrimaryKey val id: String = newId(),
    val orderId: String, val name: String, val position: Int,
    val amountCents: Long = 0,
    val paid: Boolean = false, val locked: Boolean = false,
    val receiptId: String? = null, // a pagamento concluso: lo scontrino associato
)
