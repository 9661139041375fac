/*
 * Holds the order status strings that rows store and DAO queries match against.
 */
package it.cytelin.pos.data

object OrderStatus { const val OPEN="OPEN"; const val PRECONTO="PRECONTO" }
