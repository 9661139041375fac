/*
 * One VAT breakdown row: a rate with its gross, net and VAT amounts.
 */
package it.cytelin.pos.core

data class VatRow(val rate: Double, val gross: Long, val net: Long, val vat: Long)
