/*
 * Maps one Payment onto an INSERT into the payments table; Room prepares the statement from
 * createQuery, then calls bind for each entity to fill the five placeholders in column order.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class PaymentInsertAdapter : EntityInsertAdapter<Payment>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `payments` (`id`,`receiptId`,`method`,`amountCents`,`ref`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Payment) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.receiptId)
    statement.bindText(3, entity.method)
    statement.bindLong(4, entity.amountCents)
    statement.bindText(5, entity.ref)
  }
}
