/*
 * Overwrites a Receipt's row in `receipts` with every field of the entity. Room prepares the
 * UPDATE from createQuery and calls bind. Indices 1 to 19 fill the SET list in column order and
 * index 20 fills the WHERE id, so a new column shifts that last index.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** Update adapter for [Receipt]. */
class ReceiptUpdateAdapter : EntityDeleteOrUpdateAdapter<Receipt>() {
  /**
   * SET `id` and WHERE `id` receive the same value, so the key is never changed, and an id with no
   * matching row updates nothing.
   */
  protected override fun createQuery(): String =
      "UPDATE `receipts` SET `id` = ?,`number` = ?,`dateTime` = ?,`totalCents` = ?,`discountCents` = ?,`changeCents` = ?,`orderType` = ?,`label` = ?,`orderId` = ?,`docType` = ?,`voided` = ?,`voidedAt` = ?,`fiscalNumber` = ?,`zNumber` = ?,`updatedAt` = ?,`deleted` = ?,`dirty` = ?,`covers` = ?,`note` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: Receipt) {
    statement.bindText(1, entity.id)
    statement.bindLong(2, entity.number.toLong())
    statement.bindLong(3, entity.dateTime)
    statement.bindLong(4, entity.totalCents)
    statement.bindLong(5, entity.discountCents)
    statement.bindLong(6, entity.changeCents)
    statement.bindText(7, entity.orderType)
    statement.bindText(8, entity.label)
    // A null orderId is stored as SQL NULL, clearing any previous order link.
    if (entity.orderId == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, entity.orderId)
    }
    statement.bindText(10, entity.docType)
    // voided is stored as 1 or 0, while voidedAt becomes NULL whenever the entity holds null.
    statement.bindLong(11, if (entity.voided) 1L else 0L)
    if (entity.voidedAt == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, entity.voidedAt)
    }
    statement.bindText(13, entity.fiscalNumber)
    statement.bindText(14, entity.zNumber)
    statement.bindLong(15, entity.updatedAt)
    // deleted and dirty are stored as 1 or 0.
    statement.bindLong(16, if (entity.deleted) 1L else 0L)
    statement.bindLong(17, if (entity.dirty) 1L else 0L)
    statement.bindLong(18, entity.covers.toLong())
    statement.bindText(19, entity.note)
    // Index 20 binds the id for the WHERE clause.
    statement.bindText(20, entity.id)
  }
}
