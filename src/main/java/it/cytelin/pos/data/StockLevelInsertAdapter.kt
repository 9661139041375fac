/*
 * Inserts the stock level of one product into stock_levels, keyed by productId. quantity is bound
 * as a double, so fractional amounts are kept.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class StockLevelInsertAdapter : EntityInsertAdapter<StockLevel>() {
  protected override fun createQuery(): String =
      "INSERT INTO `stock_levels` (`productId`,`quantity`,`minLevel`,`stockSince`,`version`) VALUES (?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: StockLevel) {
    statement.bindText(1, entity.productId)
    statement.bindDouble(2, entity.quantity)
    // minLevel is optional; a null writes SQL NULL rather than a default value.
    if (entity.minLevel == null) {
      statement.bindNull(3)
    } else {
      statement.bindDouble(3, entity.minLevel)
    }
    statement.bindLong(4, entity.stockSince)
    statement.bindLong(5, entity.version)
  }
}
