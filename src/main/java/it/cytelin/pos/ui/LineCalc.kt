/*
 * Turns order and receipt lines into the calculator's CalcLine view, so that line totals and
 * subtotals come from the core engine; it also holds the messages for records shared across
 * premises. A subtotal line's own total is its discount with the sign flipped, so a discount of
 * 150 cents gives a total of -150.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.CalcLine
import it.cytelin.pos.core.lineTotal
import it.cytelin.pos.core.subtotalAt
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.ReceiptLine
import it.cytelin.pos.data.isSubtotal

/**
 * Message for records shared among the premises; SHARED_DEPT_MSG covers the same case for
 * departments.
 */
const val SHARED_MSG = "Condiviso fra i locali: si modifica e si elimina dal front office"

/** Messaggio per i reparti usati dal catalogo condiviso. */
const val SHARED_DEPT_MSG = "Reparto usato dal catalogo condiviso: numero e IVA si cambiano dal front office"

/**
 * Totale d'una riga di ordine: per un subtotale è lo sconto cambiato di segno,
 * altrimenti la formula del calcolatore del motore.
 */
fun OrderLine.total(): Long =
    if (isSubtotal()) -discountCents
    else lineTotal(qty, unitCents, discountCents, isReturn)

/** Vista dell'ordine per il calcolatore: i dati che gli servono, niente di più. */
fun OrderLine.calc() = CalcLine(
    qty = qty, unitCents = unitCents, discountCents = discountCents,
    vatRate = vatRate, isReturn = isReturn, isSubtotal = isSubtotal(),
)

/**
 * This is the same field mapping as OrderLine.calc, so receipt lines and order lines reach the
 * calculator in the same shape.
 */
fun ReceiptLine.calc() = CalcLine(
    qty = qty, unitCents = unitCents, discountCents = discountCents,
    vatRate = vatRate, isReturn = isReturn, isSubtotal = isSubtotal(),
)

/** Subtotale a riga `index`: la logica è nel motore, qui si adattano solo le righe. */
fun List<OrderLine>.subtotalAt(index: Int): Long = subtotalAt(map { it.calc() }, index)
