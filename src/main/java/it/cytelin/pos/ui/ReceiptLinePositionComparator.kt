/*
 * Orders receipt lines by ascending position, with ties left as equal (zero).
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.ReceiptLine

/** Posizione crescente, per le righe di uno scontrino. */
internal class ReceiptLinePositionComparator : Comparator<ReceiptLine> {
    override fun compare(first: ReceiptLine, second: ReceiptLine): Int = first.position.compareTo(second.position)
}
