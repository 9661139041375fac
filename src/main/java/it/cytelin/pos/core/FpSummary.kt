/*
 * Summary row tying a rate and nature to gross, net, VAT and rounding amounts in cents.
 */
package it.cytelin.pos.core

data class FpSummary(val rate: Double, val nature: String, val grossCents: Long,
                     val netCents: Long, val vatCents: Long, val roundingCents: Long,
                     val reference: String = "")
