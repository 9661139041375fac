/*
 * Turns one Invoice into a row of invoices with a plain INSERT, which in SQLite aborts on a
 * constraint conflict just as OR ABORT does. createQuery lists thirty-two columns, and bind fills
 * placeholders 1 to 32 in exactly that order. Adding or moving a field means changing both in
 * step, or values land in the wrong columns.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class InvoiceInsertAdapter : EntityInsertAdapter<Invoice>() {
  protected override fun createQuery(): String =
      "INSERT INTO `invoices` (`id`,`type`,`year`,`series`,`seq`,`number`,`date`,`customerId`,`customerName`,`customerVat`,`customerFiscalCode`,`customerAddress`,`customerSdi`,`customerPec`,`customerPhone`,`customerEmail`,`netCents`,`vatCents`,`totalCents`,`causale`,`receiptId`,`relatedId`,`relatedNumber`,`relatedDate`,`sendSeq`,`fileName`,`xml`,`sentAt`,`updatedAt`,`deleted`,`dirty`,`note`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Invoice) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.type)
    // year and seq are Ints widened to Long for bindLong; date is already a Long.
    statement.bindLong(3, entity.year.toLong())
    statement.bindText(4, entity.series)
    statement.bindLong(5, entity.seq.toLong())
    statement.bindText(6, entity.number)
    statement.bindLong(7, entity.date)
    // Each nullable reference or timestamp (customerId, receiptId, relatedId, relatedDate, sentAt)
    // gets its own null check, because the typed bind calls take non-null values and NULL has to
    // be bound separately.
    if (entity.customerId == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, entity.customerId)
    }
    statement.bindText(9, entity.customerName)
    statement.bindText(10, entity.customerVat)
    statement.bindText(11, entity.customerFiscalCode)
    statement.bindText(12, entity.customerAddress)
    statement.bindText(13, entity.customerSdi)
    statement.bindText(14, entity.customerPec)
    statement.bindText(15, entity.customerPhone)
    statement.bindText(16, entity.customerEmail)
    statement.bindLong(17, entity.netCents)
    statement.bindLong(18, entity.vatCents)
    statement.bindLong(19, entity.totalCents)
    statement.bindText(20, entity.causale)
    if (entity.receiptId == null) {
      statement.bindNull(21)
    } else {
      statement.bindText(21, entity.receiptId)
    }
    if (entity.relatedId == null) {
      statement.bindNull(22)
    } else {
      statement.bindText(22, entity.relatedId)
    }
    statement.bindText(23, entity.relatedNumber)
    if (entity.relatedDate == null) {
      statement.bindNull(24)
    } else {
      statement.bindLong(24, entity.relatedDate)
    }
    statement.bindLong(25, entity.sendSeq.toLong())
    statement.bindText(26, entity.fileName)
    statement.bindText(27, entity.xml)
    if (entity.sentAt == null) {
      statement.bindNull(28)
    } else {
      statement.bindLong(28, entity.sentAt)
    }
    statement.bindLong(29, entity.updatedAt)
    // Booleans become integers: deleted true and dirty false bind 1 and 0 at positions 30 and 31.
    statement.bindLong(30, if (entity.deleted) 1L else 0L)
    statement.bindLong(31, if (entity.dirty) 1L else 0L)
    // note comes last, at position 32, matching the final placeholder of the VALUES list.
    statement.bindText(32, entity.note)
  }
}
