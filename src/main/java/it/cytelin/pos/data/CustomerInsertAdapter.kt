/*
 * Inserts one Customer into customers: bind fills twenty-two placeholders in the order createQuery
 * lists the columns. The name, tax and address fields are bound as text, while updatedAt, the two
 * flags and version are bound as integers. Every text field is non-nullable here, so none is ever
 * bound as NULL.
 */
package it.cytelin.pos.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class CustomerInsertAdapter : EntityInsertAdapter<Customer>() {
  protected override fun createQuery(): String =
      "INSERT INTO `customers` (`id`,`name`,`firstName`,`lastName`,`vatCountry`,`vatNumber`,`fiscalCode`,`street`,`civic`,`cap`,`town`,`province`,`country`,`sdiCode`,`pec`,`phone`,`email`,`notes`,`updatedAt`,`deleted`,`dirty`,`version`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: Customer) {
    statement.bindText(1, entity.id)
    statement.bindText(2, entity.name)
    statement.bindText(3, entity.firstName)
    statement.bindText(4, entity.lastName)
    statement.bindText(5, entity.vatCountry)
    statement.bindText(6, entity.vatNumber)
    statement.bindText(7, entity.fiscalCode)
    statement.bindText(8, entity.street)
    statement.bindText(9, entity.civic)
    statement.bindText(10, entity.cap)
    statement.bindText(11, entity.town)
    statement.bindText(12, entity.province)
    statement.bindText(13, entity.country)
    statement.bindText(14, entity.sdiCode)
    statement.bindText(15, entity.pec)
    statement.bindText(16, entity.phone)
    statement.bindText(17, entity.email)
    statement.bindText(18, entity.notes)
    statement.bindLong(19, entity.updatedAt)
    // deleted and dirty are stored as 0 or 1; a customer with dirty true binds 1 at position 21.
    statement.bindLong(20, if (entity.deleted) 1L else 0L)
    statement.bindLong(21, if (entity.dirty) 1L else 0L)
    // version is already a Long and is bound unchanged.
    statement.bindLong(22, entity.version)
  }
}
