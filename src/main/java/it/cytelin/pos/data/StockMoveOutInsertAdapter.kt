/*
 * Binds a StockMoveOut to a nine-placeholder INSERT on stock_moves_out for Room, where each bind
 * index matches the column's place in the createQuery list.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class StockMoveOutInsertAdapter : EntityInsertAdapter<StockMoveOut>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `stock_moves_out` (`externalId`,`productId`,`reason`,`qty`,`subReason`,`note`,`dateTime`,`sentAt`,`error`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: StockMoveOut) {
    statement.bindText(1, entity.externalId)
    statement.bindText(2, entity.productId)
    statement.bindText(3, entity.reason)
    statement.bindDouble(4, entity.qty)
    statement.bindText(5, entity.subReason)
    statement.bindText(6, entity.note)
    statement.bindLong(7, entity.dateTime)
    // A null sentAt is written as SQL NULL, and any other value is bound as a long.
    if (entity.sentAt == null) {
      statement.bindNull(8)
    } else {
      statement.bindLong(8, entity.sentAt)
    }
    statement.bindText(9, entity.error)
  }
}
