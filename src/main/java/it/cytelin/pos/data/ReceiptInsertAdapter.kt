/*
 * Inserts a Receipt into `receipts`. Room runs the nineteen-placeholder INSERT from createQuery
 * and calls bind for each entity, which writes each field at the index of its column. Cent amounts
 * go in as Long values exactly as held, with no conversion.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Insert adapter for [Receipt]. */
class ReceiptInsertAdapter : EntityInsertAdapter<Receipt>() {
  protected override fun createQuery(): String =
      "INSERT INTO `receipts` (`id`,`number`,`dateTime`,`totalCents`,`discountCents`,`changeCents`,`orderType`,`label`,`orderId`,`docType`,`voided`,`voidedAt`,`fiscalNumber`,`zNumber`,`updatedAt`,`deleted`,`dirty`,`covers`,`note`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Receipt) {
    statement.bindText(1, entity.id)
    statement.bindLong(2, entity.number.toLong())
    statement.bindLong(3, entity.dateTime)
    statement.bindLong(4, entity.totalCents)
    statement.bindLong(5, entity.discountCents)
    statement.bindLong(6, entity.changeCents)
    statement.bindText(7, entity.orderType)
    statement.bindText(8, entity.label)
    // A receipt without an orderId stores SQL NULL in that column.
    if (entity.orderId == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, entity.orderId)
    }
    statement.bindText(10, entity.docType)
    // voided is stored as 1 or 0 on its own. voidedAt is bound separately and becomes NULL when
    // the entity's value is null.
    statement.bindLong(11, if (entity.voided) 1L else 0L)
    if (entity.voidedAt == null) {
      statement.bindNull(12)
    } else {
      statement.bindLong(12, entity.voidedAt)
    }
    statement.bindText(13, entity.fiscalNumber)
    statement.bindText(14, entity.zNumber)
    statement.bindLong(15, entity.updatedAt)
    // deleted and dirty are likewise stored as 1 or 0.
    statement.bindLong(16, if (entity.deleted) 1L else 0L)
    statement.bindLong(17, if (entity.dirty) 1L else 0L)
    // covers is an Int widened to Long.
    statement.bindLong(18, entity.covers.toLong())
    statement.bindText(19, entity.note)
  }
}
