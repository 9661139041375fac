/*
 * Inserts a Product as one row of the `products` table. Room takes the INSERT text from
 * createQuery and calls bind once per entity to fill its 31 placeholders. The column list and the
 * bind order must stay in step: position n in one is index n in the other.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

/** Insert adapter for [Product]. */
class ProductInsertAdapter : EntityInsertAdapter<Product>() {
  /**
   * A plain INSERT uses SQLite's default ABORT conflict handling. A row that breaks a uniqueness
   * constraint makes the statement fail rather than replace the existing row.
   */
  protected override fun createQuery(): String =
      "INSERT INTO `products` (`id`,`code`,`name`,`categoryId`,`fiscalDeptId`,`costCents`,`price1Cents`,`price2Cents`,`price3Cents`,`barcode`,`color`,`position`,`favorite`,`centerId`,`updatedAt`,`deleted`,`dirty`,`version`,`shared`,`localPrice`,`kioskVis`,`posVis`,`image`,`variantIds`,`hiddenVariantIds`,`upgradeProductId`,`menuId`,`kioskSuggest`,`kioskSuggestPos`,`upgradeExtraCents`,`description`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Product) {
    statement.bindText(1, entity.id)
    statement.bindLong(2, entity.code.toLong())
    statement.bindText(3, entity.name)
    statement.bindText(4, entity.categoryId)
    // Each nullable field here, namely fiscalDeptId, color and centerId, is bound as SQL NULL when
    // absent instead of as a value.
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
    // Int fields such as position, version and kioskSuggestPos are widened to Long for binding.
    statement.bindLong(12, entity.position.toLong())
    // Flags are written as 1 or 0; for example favorite = true stores 1 in column 13.
    statement.bindLong(13, if (entity.favorite) 1L else 0L)
    if (entity.centerId == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, entity.centerId)
    }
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
    // kioskSuggest is a flag stored as 1 or 0, while kioskSuggestPos next to it is a numeric
    // position.
    statement.bindLong(28, if (entity.kioskSuggest) 1L else 0L)
    statement.bindLong(29, entity.kioskSuggestPos.toLong())
    statement.bindLong(30, entity.upgradeExtraCents)
    // description fills index 31, the last of the 31 columns named in the INSERT.
    statement.bindText(31, entity.description)
  }
}
