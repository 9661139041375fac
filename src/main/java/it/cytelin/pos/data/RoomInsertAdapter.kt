/*
 * Inserts a DiningRoom into the `rooms` table. Room runs the nine-placeholder INSERT from
 * createQuery, and bind fills the placeholders in column order.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Insert adapter for [DiningRoom]. */
class RoomInsertAdapter : EntityInsertAdapter<DiningRoom>() {
  protected override fun createQuery(): String =
      "INSERT INTO `rooms` (`id`,`name`,`position`,`tableCount`,`firstNumber`,`updatedAt`,`deleted`,`dirty`,`version`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: DiningRoom) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    // position, tableCount, firstNumber and version are Int fields widened to Long for binding.
    statement.bindLong(3, entity.position.toLong())
    statement.bindLong(4, entity.tableCount.toLong())
    statement.bindLong(5, entity.firstNumber.toLong())
    statement.bindLong(6, entity.updatedAt)
    // deleted and dirty are stored as 1 for true and 0 for false.
    statement.bindLong(7, if (entity.deleted) 1L else 0L)
    statement.bindLong(8, if (entity.dirty) 1L else 0L)
    statement.bindLong(9, entity.version.toLong())
  }
}
