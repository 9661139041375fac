/*
 * Sorts VAT rows highest rate first; swapping compareTo's operands reverses the natural order.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.VatRow

/** Aliquota decrescente, per le righe del riepilogo IVA. */
private class RateDescendingComparator : Comparator<VatRow> {
    override fun compare(first: VatRow, second: VatRow): Int = second.rate.compareTo(first.rate)
}
