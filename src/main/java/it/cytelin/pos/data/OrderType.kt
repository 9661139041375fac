/*
 * Holds the order type strings; the DAO matches COUNTER literally in SQL.
 */
package it.cytelin.pos.data

object OrderType { const val TABLE="TABLE"; const val COUNTER="COUNTER"; const val TAKEAWAY="TAKEAWAY" }
