/*
 * Inserts a DiningTable into `tables`, with bind filling the eight placeholders from createQuery
 * in column order.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Insert adapter for [DiningTable]. */
class TableInsertAdapter : EntityInsertAdapter<DiningTable>() {
  protected override fun createQuery(): String =
      "INSERT INTO `tables` (`id`,`number`,`name`,`roomId`,`updatedAt`,`deleted`,`dirty`,`version`) VALUES (?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DiningTable) {
    statement.bindText(1, entity.id)
    // number is an Int widened to Long.
    statement.bindLong(2, entity.number.toLong())
    statement.bindText(3, entity.name)
    // A null roomId is stored as SQL NULL instead of text.
    if (entity.roomId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, entity.roomId)
    }
    statement.bindLong(5, entity.updatedAt)
    // deleted and dirty are stored as 1 or 0.
    statement.bindLong(6, if (entity.deleted) 1L else 0L)
    statement.bindLong(7, if (entity.dirty) 1L else 0L)
    statement.bindLong(8, entity.version.toLong())
  }
}
