/*
 * Writes a ReceiptLine as one row of receipt_lines. Room builds the statement from createQuery,
 * and bind fills its sixteen 1-based placeholders in the same order as the column list, so the two
 * must change together.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ReceiptLineInsertAdapter : EntityInsertAdapter<ReceiptLine>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `receipt_lines` (`id`,`receiptId`,`position`,`productId`,`categoryId`,`categoryName`,`fiscalDeptNumber`,`fiscalDeptName`,`description`,`qty`,`unitCents`,`discountCents`,`totalCents`,`vatRate`,`note`,`isReturn`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ReceiptLine) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.receiptId)
    statement.bindLong(3, entity.position.toLong())
    // productId is the only nullable value here; bindText takes a non-null String, so a null has
    // to be bound explicitly as SQL NULL.
    if (entity.productId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, entity.productId)
    }
    statement.bindText(5, entity.categoryId)
    statement.bindText(6, entity.categoryName)
    statement.bindLong(7, entity.fiscalDeptNumber.toLong())
    statement.bindText(8, entity.fiscalDeptName)
    statement.bindText(9, entity.description)
    statement.bindDouble(10, entity.qty)
    statement.bindLong(11, entity.unitCents)
    statement.bindLong(12, entity.discountCents)
    statement.bindLong(13, entity.totalCents)
    statement.bindDouble(14, entity.vatRate)
    statement.bindText(15, entity.note)
    // The Boolean is stored as an integer: a return line binds 1 and any other line binds 0.
    statement.bindLong(16, if (entity.isReturn) 1L else 0L)
  }
}
