/*
 * Pairs a name with a fractional quantity and a Long total.
 */
package it.cytelin.pos.data

data class NameTotal(val name: String, val qty: Double, val total: Long)
