/*
 * Writes a changed Category back to the `categories` table. Room runs the UPDATE text from
 * createQuery and calls bind to fill its placeholders from the entity, and the row is matched by
 * id.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** Update adapter for [Category]. */
class CategoryUpdateAdapter : EntityDeleteOrUpdateAdapter<Category>() {
  /**
   * Sixteen SET placeholders follow the order in which bind fills them, and the seventeenth, in
   * the WHERE clause, selects the row. Reordering either side would put values into the wrong
   * columns.
   */
  protected override fun createQuery(): String =
      "UPDATE `categories` SET `id` = ?,`code` = ?,`name` = ?,`fiscalDeptId` = ?,`color` = ?,`position` = ?,`centerId` = ?,`updatedAt` = ?,`deleted` = ?,`dirty` = ?,`version` = ?,`shared` = ?,`kioskVisible` = ?,`posVisible` = ?,`image` = ?,`variantIds` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: Category) {
    statement.bindText(1, entity.id)
    statement.bindLong(2, entity.code.toLong())
    statement.bindText(3, entity.name)
    statement.bindText(4, entity.fiscalDeptId)
    statement.bindLong(5, entity.color)
    statement.bindLong(6, entity.position.toLong())
    // A null centerId is stored as SQL NULL rather than as text.
    if (entity.centerId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, entity.centerId)
    }
    statement.bindLong(8, entity.updatedAt)
    // Booleans are stored as integers, 1 for true and 0 for false.
    statement.bindLong(9, if (entity.deleted) 1L else 0L)
    statement.bindLong(10, if (entity.dirty) 1L else 0L)
    statement.bindLong(11, entity.version.toLong())
    statement.bindLong(12, if (entity.shared) 1L else 0L)
    statement.bindLong(13, if (entity.kioskVisible) 1L else 0L)
    statement.bindLong(14, if (entity.posVisible) 1L else 0L)
    statement.bindText(15, entity.image)
    statement.bindText(16, entity.variantIds)
    // Binding id again fills the WHERE placeholder, so SET `id` rewrites the key with its own
    // value.
    statement.bindText(17, entity.id)
  }
}
