/*
 * Rewrites an existing invoices row from an Invoice, finding the row by id. bind fills the
 * thirty-two SET placeholders in the same order as the insert adapter, then binds id a
 * thirty-third time for the WHERE clause. An invoice whose id is not yet stored matches no row,
 * and nothing changes.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class InvoiceUpdateAdapter : EntityDeleteOrUpdateAdapter<Invoice>() {
  /**
   * Every column is set, including id itself, which receives the same value as the WHERE key and
   * so stays unchanged. Fields that are not meant to change must still carry their current values
   * in the entity.
   */
  protected override fun createQuery(): String =
      "UPDATE `invoices` SET `id` = ?,`type` = ?,`year` = ?,`series` = ?,`seq` = ?,`number` = ?,`date` = ?,`customerId` = ?,`customerName` = ?,`customerVat` = ?,`customerFiscalCode` = ?,`customerAddress` = ?,`customerSdi` = ?,`customerPec` = ?,`customerPhone` = ?,`customerEmail` = ?,`netCents` = ?,`vatCents` = ?,`totalCents` = ?,`causale` = ?,`receiptId` = ?,`relatedId` = ?,`relatedNumber` = ?,`relatedDate` = ?,`sendSeq` = ?,`fileName` = ?,`xml` = ?,`sentAt` = ?,`updatedAt` = ?,`deleted` = ?,`dirty` = ?,`note` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: Invoice) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.type)
    statement.bindLong(3, entity.year.toLong())
    statement.bindText(4, entity.series)
    statement.bindLong(5, entity.seq.toLong())
    statement.bindText(6, entity.number)
    statement.bindLong(7, entity.date)
    // A null customerId writes NULL into the column, clearing any stored value rather than keeping
    // it.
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
    // updatedAt is written exactly as the entity holds it; nothing here stamps a new time.
    statement.bindLong(29, entity.updatedAt)
    statement.bindLong(30, if (entity.deleted) 1L else 0L)
    statement.bindLong(31, if (entity.dirty) 1L else 0L)
    statement.bindText(32, entity.note)
    // Parameter 33 is the WHERE key. Without it, that placeholder stays unbound, which SQLite
    // treats as NULL, and the update would match no row.
    statement.bindText(33, entity.id)
  }
}
