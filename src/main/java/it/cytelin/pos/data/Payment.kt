package it.cytelin.pos.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** Una rata di pagamento di uno scontrino. */
@Entity(tableName = "payments")
data class Payment(
    @PrimaryKey val id: String = newId(), val receiptId: String,
    val method: String, val amountCents: Long, val ref: String = "",
)
