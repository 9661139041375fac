/*
 * Holds a count together with a total and a discount, both as Long.
 */
package it.cytelin.pos.data

data class Summary(val count: Int, val total: Long, val discount: Long)
