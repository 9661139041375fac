/*
 * Orders invoices by their date field, earliest first.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Invoice

import kotlin.comparisons.compareValues

/**
 * Comparator for sorting invoices by date in ascending order.
 */
class InvoiceDateComparator<T> : Comparator<T> {
    override fun compare(o1: T, o2: T): Int {
        // Both arguments must be Invoice, or the casts throw.
        return compareValues((o1 as Invoice).date, (o2 as Invoice).date)
    }
}
