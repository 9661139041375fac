/*
 * Rewrites a Variant's row in `variants` with all eleven columns taken from the entity through
 * bind, matching the row by id.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** Update adapter for [Variant]. */
class VariantUpdateAdapter : EntityDeleteOrUpdateAdapter<Variant>() {
  /**
   * Eleven SET placeholders come first and the WHERE id placeholder is twelfth, so the index order
   * in bind must mirror this text.
   */
  protected override fun createQuery(): String =
      "UPDATE `variants` SET `id` = ?,`code` = ?,`name` = ?,`priceCents` = ?,`updatedAt` = ?,`deleted` = ?,`dirty` = ?,`version` = ?,`group` = ?,`position` = ?,`image` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: Variant) {
    statement.bindText(1, entity.id)
    statement.bindLong(2, entity.code.toLong())
    statement.bindText(3, entity.name)
    statement.bindLong(4, entity.priceCents)
    statement.bindLong(5, entity.updatedAt)
    // Flags are stored as 1 for true and 0 for false.
    statement.bindLong(6, if (entity.deleted) 1L else 0L)
    statement.bindLong(7, if (entity.dirty) 1L else 0L)
    statement.bindLong(8, entity.version.toLong())
    statement.bindText(9, entity.`group`)
    statement.bindLong(10, entity.position.toLong())
    statement.bindText(11, entity.image)
    // Index 12 is the WHERE key. The same id was already bound to SET `id` at index 1, which
    // leaves the key unchanged.
    statement.bindText(12, entity.id)
  }
}
