/*
 * Binds an InvoiceLine to a nine-placeholder INSERT on invoice_lines, with bind indices following
 * the column order in createQuery.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

internal class InvoiceLineInsertAdapter : EntityInsertAdapter<InvoiceLine>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `invoice_lines` (`id`,`invoiceId`,`position`,`description`,`qty`,`grossCents`,`netCents`,`vatRate`,`nature`) VALUES (?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: InvoiceLine) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.invoiceId)
    statement.bindLong(3, entity.position.toLong())
    statement.bindText(4, entity.description)
    // qty and vatRate bind as doubles, while amounts stay as whole cents bound as longs.
    statement.bindDouble(5, entity.qty)
    statement.bindLong(6, entity.grossCents)
    statement.bindLong(7, entity.netCents)
    statement.bindDouble(8, entity.vatRate)
    statement.bindText(9, entity.nature)
  }
}
