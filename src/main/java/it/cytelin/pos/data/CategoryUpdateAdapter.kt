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
    val _tmpCenterId: String? = entity.centerId
    // A null centerId is stored as SQL NULL rather than as text.
    if (_tmpCenterId == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpCenterId)
    }
    statement.bindLong(8, entity.updatedAt)
    // Booleans are stored as integers, 1 for true and 0 for false.
    val _tmp: Int = if (entity.deleted) 1 else 0
    statement.bindLong(9, _tmp.toLong())
    val _tmp_1: Int = if (entity.dirty) 1 else 0
    statement.bindLong(10, _tmp_1.toLong())
    statement.bindLong(11, entity.version.toLong())
    val _tmp_2: Int = if (entity.shared) 1 else 0
    statement.bindLong(12, _tmp_2.toLong())
    val _tmp_3: Int = if (entity.kioskVisible) 1 else 0
    statement.bindLong(13, _tmp_3.toLong())
    val _tmp_4: Int = if (entity.posVisible) 1 else 0
    statement.bindLong(14, _tmp_4.toLong())
    statement.bindText(15, entity.image)
    statement.bindText(16, entity.variantIds)
    // Binding id again fills the WHERE placeholder, so SET `id` rewrites the key with its own
    // value.
    statement.bindText(17, entity.id)
  }
}
