/*
 * Sorts departments by ascending number, and equal numbers compare as ties.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.FiscalDept

/** Ordine dei reparti in griglia. */
private class DeptNumberComparator : Comparator<FiscalDept> {
    override fun compare(a: FiscalDept, b: FiscalDept) = a.number.compareTo(b.number)
}
