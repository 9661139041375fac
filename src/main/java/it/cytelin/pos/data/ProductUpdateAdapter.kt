/*
 * Overwrites an existing Product row in `products` with every field of the entity. Room prepares
 * the UPDATE from createQuery and calls bind for each entity. Indices 1 to 31 fill the SET list in
 * column order, and index 32 fills the WHERE clause, so adding a column means shifting the WHERE
 * index too.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

/** Update adapter for [Product]. */
class ProductUpdateAdapter : EntityDeleteOrUpdateAdapter<Product>() {
  /**
   * The id appears both in SET and in WHERE. Because both receive the same value the key never
   * changes, and an entity whose id matches no row updates nothing.
   */
  protected override fun createQuery(): String =
      "UPDATE `products` SET `id` = ?,`code` = ?,`name` = ?,`categoryId` = ?,`fiscalDeptId` = ?,`costCents` = ?,`price1Cents` = ?,`price2Cents` = ?,`price3Cents` = ?,`barcode` = ?,`color` = ?,`position` = ?,`favorite` = ?,`centerId` = ?,`updatedAt` = ?,`deleted` = ?,`dirty` = ?,`version` = ?,`shared` = ?,`localPrice` = ?,`kioskVis` = ?,`posVis` = ?,`image` = ?,`variantIds` = ?,`hiddenVariantIds` = ?,`upgradeProductId` = ?,`menuId` = ?,`kioskSuggest` = ?,`kioskSuggestPos` = ?,`upgradeExtraCents` = ?,`description` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: Product) {
    statement.bindText(1, entity.id)
    statement.bindLong(2, entity.code.toLong())
    statement.bindText(3, entity.name)
    statement.bindText(4, entity.categoryId)
    // fiscalDeptId, color and centerId are nullable and bound as SQL NULL when absent.
    if (entity.fiscalDeptId == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, entity.fiscalDeptId)
    }
    statement.bindLong(6, entity.costCents)
    statement.bindLong(7, entity.price1Cents)
    statement.bindLong(8, entity.price2Cents)
    statement.bindLong(9, entity.price3Cents)
    statement.bindText(10, entity.barcode)
    if (entity.color == null) {
      statement.bindNull(11)
    } else {
      statement.bindLong(11, entity.color)
    }
    statement.bindLong(12, entity.position.toLong())
    // Flags such as favorite, deleted and dirty are stored as 1 for true and 0 for false.
    statement.bindLong(13, if (entity.favorite) 1L else 0L)
    if (entity.centerId == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, entity.centerId)
    }
    // updatedAt and version are written exactly as the entity holds them; nothing here stamps or
    // increments them.
    statement.bindLong(15, entity.updatedAt)
    statement.bindLong(16, if (entity.deleted) 1L else 0L)
    statement.bindLong(17, if (entity.dirty) 1L else 0L)
    statement.bindLong(18, entity.version.toLong())
    statement.bindLong(19, if (entity.shared) 1L else 0L)
    statement.bindLong(20, if (entity.localPrice) 1L else 0L)
    statement.bindText(21, entity.kioskVis)
    statement.bindText(22, entity.posVis)
    statement.bindText(23, entity.image)
    statement.bindText(24, entity.variantIds)
    statement.bindText(25, entity.hiddenVariantIds)
    statement.bindText(26, entity.upgradeProductId)
    statement.bindText(27, entity.menuId)
    statement.bindLong(28, if (entity.kioskSuggest) 1L else 0L)
    statement.bindLong(29, entity.kioskSuggestPos.toLong())
    statement.bindLong(30, entity.upgradeExtraCents)
    statement.bindText(31, entity.description)
    // The WHERE placeholder takes the entity's id, so an entity with id "p1" rewrites only the row
    // whose id is "p1".
    statement.bindText(32, entity.id)
  }
}
