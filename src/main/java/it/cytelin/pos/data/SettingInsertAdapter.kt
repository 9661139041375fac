/*
 * Stores a Setting as a settings row keyed by key; bind fills the five placeholders in column
 * order, writing dirty as 1 or 0 and binding version as given.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class SettingInsertAdapter : EntityInsertAdapter<Setting>() {
  protected override fun createQuery(): String =
      "INSERT INTO `settings` (`key`,`value`,`updatedAt`,`dirty`,`version`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Setting) {
    statement.bindText(1, entity.key)
    statement.bindText(2, entity.value)
    statement.bindLong(3, entity.updatedAt)
    statement.bindLong(4, if (entity.dirty) 1L else 0L)
    statement.bindLong(5, entity.version)
  }
}
