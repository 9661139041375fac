/*
 * Inserts a Variant into the `variants` table. Room fills the eleven placeholders from createQuery
 * through bind, in the same column order.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Insert adapter for [Variant]. */
class VariantInsertAdapter : EntityInsertAdapter<Variant>() {
  /**
   * `group` is backquoted in the SQL because GROUP is a reserved word there.
   */
  protected override fun createQuery(): String =
      "INSERT INTO `variants` (`id`,`code`,`name`,`priceCents`,`updatedAt`,`deleted`,`dirty`,`version`,`group`,`position`,`image`) VALUES (?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Variant) {
    statement.bindText(1, entity.id)
    statement.bindLong(2, entity.code.toLong())
    statement.bindText(3, entity.name)
    statement.bindLong(4, entity.priceCents)
    statement.bindLong(5, entity.updatedAt)
    // deleted and dirty are stored as 1 or 0.
    statement.bindLong(6, if (entity.deleted) 1L else 0L)
    statement.bindLong(7, if (entity.dirty) 1L else 0L)
    statement.bindLong(8, entity.version.toLong())
    statement.bindText(9, entity.`group`)
    // position and version are Int values widened to Long.
    statement.bindLong(10, entity.position.toLong())
    statement.bindText(11, entity.image)
  }
}
