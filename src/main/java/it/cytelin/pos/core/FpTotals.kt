/*
 * Bundles calculated lines, their summary rows, a total in cents and a stamp flag.
 */
package it.cytelin.pos.core

data class FpTotals(val lines: List<FpCalcLine>, val summary: List<FpSummary>,
                    val totalCents: Long, val stamp: Boolean)
