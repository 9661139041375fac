/*
 * Rewrites a DiningRoom's row in `rooms` with all nine of its fields, choosing the row by id.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** Update adapter for [DiningRoom]. */
class RoomUpdateAdapter : EntityDeleteOrUpdateAdapter<DiningRoom>() {
  /**
   * Placeholders 1 to 9 fill SET in column order and placeholder 10 fills WHERE, so bind must keep
   * that sequence.
   */
  protected override fun createQuery(): String =
      "UPDATE `rooms` SET `id` = ?,`name` = ?,`position` = ?,`tableCount` = ?,`firstNumber` = ?,`updatedAt` = ?,`deleted` = ?,`dirty` = ?,`version` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: DiningRoom) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindLong(3, entity.position.toLong())
    statement.bindLong(4, entity.tableCount.toLong())
    statement.bindLong(5, entity.firstNumber.toLong())
    statement.bindLong(6, entity.updatedAt)
    // Flags are stored as 1 or 0.
    statement.bindLong(7, if (entity.deleted) 1L else 0L)
    statement.bindLong(8, if (entity.dirty) 1L else 0L)
    statement.bindLong(9, entity.version.toLong())
    // The id is bound a second time for the WHERE clause; SET `id` at index 1 received the same
    // value.
    statement.bindText(10, entity.id)
  }
}
