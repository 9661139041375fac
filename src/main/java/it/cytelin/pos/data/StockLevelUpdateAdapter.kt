/*
 * Updates the stock_levels row for the entity's productId, which is bound both as a SET value and,
 * at position 6, as the WHERE key. The stored quantity is overwritten with the entity's value, not
 * added to.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class StockLevelUpdateAdapter : EntityDeleteOrUpdateAdapter<StockLevel>() {
  protected override fun createQuery(): String =
      "UPDATE `stock_levels` SET `productId` = ?,`quantity` = ?,`minLevel` = ?,`stockSince` = ?,`version` = ? WHERE `productId` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: StockLevel) {
    statement.bindText(1, entity.productId)
    statement.bindDouble(2, entity.quantity)
    // A null minLevel clears the stored minLevel to NULL.
    if (entity.minLevel == null) {
      statement.bindNull(3)
    } else {
      statement.bindDouble(3, entity.minLevel)
    }
    statement.bindLong(4, entity.stockSince)
    statement.bindLong(5, entity.version)
    statement.bindText(6, entity.productId)
  }
}
