/*
 * Overwrites the customers row whose id equals the Customer's id, setting all twenty-two columns
 * from the entity. The id is bound twice: once as a SET value and once, at position 23, as the
 * WHERE key.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class CustomerUpdateAdapter : EntityDeleteOrUpdateAdapter<Customer>() {
  protected override fun createQuery(): String =
      "UPDATE `customers` SET `id` = ?,`name` = ?,`firstName` = ?,`lastName` = ?,`vatCountry` = ?,`vatNumber` = ?,`fiscalCode` = ?,`street` = ?,`civic` = ?,`cap` = ?,`town` = ?,`province` = ?,`country` = ?,`sdiCode` = ?,`pec` = ?,`phone` = ?,`email` = ?,`notes` = ?,`updatedAt` = ?,`deleted` = ?,`dirty` = ?,`version` = ? WHERE `id` = ?"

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
    // Flags are written as integers, so a customer with dirty false binds 0 at position 21.
    statement.bindLong(20, if (entity.deleted) 1L else 0L)
    statement.bindLong(21, if (entity.dirty) 1L else 0L)
    // version is copied from the entity as given; this statement neither compares nor increments
    // it.
    statement.bindLong(22, entity.version)
    statement.bindText(23, entity.id)
  }
}
