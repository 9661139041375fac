/*
 * Rewrites a DiningTable's row in `tables` with all eight fields, selecting the row by id.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** Update adapter for [DiningTable]. */
class TableUpdateAdapter : EntityDeleteOrUpdateAdapter<DiningTable>() {
  /**
   * Eight SET placeholders come first and the WHERE id placeholder is ninth; bind must follow the
   * same order.
   */
  protected override fun createQuery(): String =
      "UPDATE `tables` SET `id` = ?,`number` = ?,`name` = ?,`roomId` = ?,`updatedAt` = ?,`deleted` = ?,`dirty` = ?,`version` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: DiningTable) {
    statement.bindText(1, entity.id)
    statement.bindLong(2, entity.number.toLong())
    statement.bindText(3, entity.name)
    // A null roomId becomes SQL NULL, which clears any stored room link on update.
    if (entity.roomId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, entity.roomId)
    }
    statement.bindLong(5, entity.updatedAt)
    // Flags are stored as 1 or 0.
    statement.bindLong(6, if (entity.deleted) 1L else 0L)
    statement.bindLong(7, if (entity.dirty) 1L else 0L)
    statement.bindLong(8, entity.version.toLong())
    // Index 9 is the WHERE key, bound to the same id already written to SET `id` at index 1.
    statement.bindText(9, entity.id)
  }
}
