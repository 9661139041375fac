/*
 * Groups an order's subtotal, order discount and total, all as Long amounts.
 */
package it.cytelin.pos.core

data class Totals(val subtotal: Long, val orderDiscount: Long, val total: Long)
