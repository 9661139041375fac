/*
 * Inserts an OrderQuota into `order_quotas`, binding its eight fields in the column order of the
 * INSERT from createQuery.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Insert adapter for [OrderQuota]. */
class OrderQuotaInsertAdapter : EntityInsertAdapter<OrderQuota>() {
  /**
   * OR REPLACE (insertQuotas is declared REPLACE) deletes a row with the same id and inserts the
   * new one in its place.
   */
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `order_quotas` (`id`,`orderId`,`name`,`position`,`amountCents`,`paid`,`locked`,`receiptId`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: OrderQuota) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.orderId)
    statement.bindText(3, entity.name)
    statement.bindLong(4, entity.position.toLong())
    statement.bindLong(5, entity.amountCents)
    // paid and locked go in as 1 or 0.
    statement.bindLong(6, if (entity.paid) 1L else 0L)
    statement.bindLong(7, if (entity.locked) 1L else 0L)
    // A null receiptId is stored as SQL NULL instead of text.
    if (entity.receiptId == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, entity.receiptId)
    }
  }
}
