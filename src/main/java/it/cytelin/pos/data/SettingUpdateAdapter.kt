/*
 * Replaces value, updatedAt, dirty and version in the settings row whose key matches the entity's
 * key, which is bound again at position 6 for the WHERE clause. A key that is not yet stored
 * matches no row.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class SettingUpdateAdapter : EntityDeleteOrUpdateAdapter<Setting>() {
  protected override fun createQuery(): String =
      "UPDATE `settings` SET `key` = ?,`value` = ?,`updatedAt` = ?,`dirty` = ?,`version` = ? WHERE `key` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: Setting) {
    statement.bindText(1, entity.key)
    statement.bindText(2, entity.value)
    statement.bindLong(3, entity.updatedAt)
    statement.bindLong(4, if (entity.dirty) 1L else 0L)
    statement.bindLong(5, entity.version)
    statement.bindText(6, entity.key)
  }
}
