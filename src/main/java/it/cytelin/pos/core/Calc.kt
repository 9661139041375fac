/*
 * Computes point-of-sale document amounts in integer cents: line and order totals,
 * subtotal-discount allocation, VAT breakdown by rate, fixed-total splits, quota payment shares,
 * print rows and change. allocateSubtotals produces per-line nets that vatBreakdown groups by rate
 * before spreading the order discount. allocateQuotas calls allocateQuota once per payment, and
 * quotaPrintRows groups the resulting allocations for printing. quotaAmounts relies on splitRomana
 * for even division. The functions keep no shared state and return new lists.
 */
package it.cytelin.pos.core

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong

/**
 * Totale riga in centesimi (con segno). qty può essere frazionaria
 * (peso progressivo): il prodotto viene arrotondato, poi sconto e segno.
 */
fun lineTotal(qty: Double, unitCents: Long, discountCents: Long, isReturn: Boolean): Long {
    // The product is rounded before the discount is subtracted; e.g. qty 0.333 at 250 gives 83.25,
    // rounded to 83, minus a discount of 10 gives 73, or -73 for a return.
    val base = (qty * unitCents).roundToLong() - discountCents
    return if (isReturn) -base else base
}

/**
 * A subtotal line contributes only its negated discount and ignores qty and unit price.
 */
fun CalcLine.total(): Long =
    if (isSubtotal) -discountCents
    else lineTotal(qty, unitCents, discountCents, isReturn)

/** Percentuale di un importo, arrotondata al centesimo. */
fun percentOf(amountCents: Long, pct: Double): Long = (amountCents * pct / 100.0).roundToLong()

fun totals(lines: List<CalcLine>, orderDiscountCents: Long = 0): Totals {
    // Gross sums signed line totals, so returns and subtotal discounts already reduce it before
    // the order discount is taken off.
    val gross = lines.sumOf { it.total() }
    return Totals(gross, orderDiscountCents, gross - orderDiscountCents)
}

/** Somma dei totali delle righe che precedono [index] (limitato a 0..size). */
fun subtotalAt(lines: List<CalcLine>, index: Int): Long =
    lines.take(index.coerceIn(0, lines.size)).sumOf { it.total() }

/** Arrotondamenti suggeriti per difetto alla decina, al centinaio, al migliaio. */
fun roundingTargets(cents: Long): List<Long> = listOf(
    cents / 10 * 10, cents / 100 * 100, cents / 1000 * 1000
).filter { it in 1 until cents }.distinct()

/**
 * Subtotali con sconto: lo sconto della riga subtotale si ripartisce in
 * proporzione all'importo sulle righe precedenti con importo positivo;
 * l'ultima di esse prende il resto.
 * Ritorna i totali netti per riga (0 per le righe subtotale).
 */
fun allocateSubtotals(lines: List<CalcLine>): List<Long> {
    val net = lines.map { if (it.isSubtotal) 0L else it.total() }.toMutableList()
    lines.forEachIndexed { i, line ->
        if (!line.isSubtotal || line.discountCents == 0L) return@forEachIndexed
        // Only earlier non-subtotal lines with a positive net take part, and net already reflects
        // earlier subtotals, so lines driven to zero or below are skipped.
        val below = (0 until i).filter { !lines[it].isSubtotal && net[it] > 0 }
        val group = below.sumOf { net[it] }
        // With no eligible lines the subtotal discount is applied to no line at all.
        if (below.isEmpty() || group == 0L) return@forEachIndexed
        // l'ultima riga prende il resto: lo sconto viene distribuito per intero
        var remainder = line.discountCents
        // E.g. a discount of 100 over nets 300 and 200 (group 500): the first gets 60, and the
        // last gets the remainder of 40.
        below.forEachIndexed { n, k ->
            val d = if (n == below.lastIndex) remainder
                    else (line.discountCents * net[k].toDouble() / group).roundToLong()
            net[k] -= d
            remainder -= d
        }
    }
    return net
}

/**
 * Ripartizione IVA: per aliquota, imponibile/imposta scorporati, poi
 * ripartizione proporzionale dello sconto globale tra aliquote e la somma
 * delle righe calcolate riallineata al totale netto finale.
 */
fun vatBreakdown(lines: List<CalcLine>, orderDiscountCents: Long = 0): List<VatRow> {
    val net = allocateSubtotals(lines)
    val active = lines.indices.filter { !lines[it].isSubtotal }

    // lordo per aliquota
    val rawGrossByRate: Map<Double, Long> = active.groupBy { lines[it].vatRate }
        .mapValues { (_, idxs) -> idxs.sumOf { net[it] } }
    val netOfAll = rawGrossByRate.values.sum()

    // ripartizione proporzionale dello sconto globale tra le aliquote
    val discountGross = netOfAll - orderDiscountCents
    // Each rate is scaled by (netOfAll - orderDiscount) / netOfAll; e.g. 600 and 400 with a
    // discount of 100 become 540 and 360.
    val grossByRate: Map<Double, Long> = rawGrossByRate.mapValues { (_, v) ->
        if (netOfAll == 0L || orderDiscountCents == 0L) v
        else (v.toDouble() * discountGross / netOfAll).roundToLong()
    }.let { m ->
        // assorbi lo scarto di arrotondamento nell'aliquota con l'importo maggiore
        val diff = discountGross - m.values.sum()
        // diff is the rounding gap, so adding it to the largest rate makes the rates sum exactly
        // to discountGross.
        if (diff == 0L || m.isEmpty()) m
        else m.toMutableMap().also { mm -> val k = mm.maxByOrNull { it.value }!!.key; mm[k] = mm[k]!! + diff }
    }

    return grossByRate.entries.sortedBy { it.key }.map { (rate, gross) ->
        val ne = (gross / (1.0 + rate / 100.0)).roundToLong()
        // Gross includes VAT, so net is taken out of it: at 22%, 1220 gives net 1000 and tax 220.
        VatRow(rate, gross, ne, gross - ne)
    }
}

/** Totale fisso su una qty: (prezzo unitario arrotondato per eccesso, eccedenza sul totale). */
fun splitLineTotal(qty: Double, totalCents: Long): Pair<Long, Long> {
    // A non-positive qty returns the whole total as the unit price with no excess.
    if (qty <= 0) return totalCents to 0L
    // The unit price is rounded up, and the epsilon stops floating error from adding a cent on
    // exact divisions; e.g. qty 3 and total 1000 give 334, so the excess is 1002 - 1000 = 2.
    val n = ceil(totalCents / qty - 1e-9).toLong()
    val gift = (qty * n).roundToLong() - totalCents
    return n to gift
}

/**
 * Ripartisce il totale tra le quote secondo gli importi fissi; le quote
 * senza importo (null) si dividono alla romana il resto.
 */
fun quotaAmounts(total: Long, fixed: List<Long?>): List<Long> {
    var assigned = 0L
    val free = fixed.count { it == null }
    fixed.forEach { assigned += it ?: 0L }
    val rest = if (free > 0) splitRomana(total - assigned, free) else emptyList()
    var r = 0
    // The nulls take rest values in order, so the first free quotas receive splitRomana's extra
    // cents.
    return fixed.map { it ?: rest[r++] }
}

/**
 * Spunta parziale: incasso di [amount] distribuito ∝ sul netto delle quote,
 * tolti i già incassati. Il resto di arrotondamento va alle quote con la più
 * grande parte frazionaria.
 */
fun allocateQuota(nets: List<Long>, already: List<Long>, amount: Long): List<Long> {
    // Missing entries in already count as zero.
    val remaining = nets.mapIndexed { i, n -> n - (already.getOrElse(i) { 0L }) }.toMutableList()
    val totalRem = remaining.sum()
    // An exact settlement returns the residuals directly, with no rounding.
    if (amount == totalRem) return remaining.toList()
    if (totalRem == 0L) return List(nets.size) { 0L }
    val shares = remaining.map { amount * it.toDouble() / totalRem }
    val floors = shares.map { floor(it).toLong() }.toMutableList()
    var rest = amount - floors.sum()
    // Leftover cents go to the largest fractional parts first; e.g. 100 over residuals 1, 1, 1
    // floors to 33 each, and one cent goes to the first in order.
    val order = shares.indices.sortedByDescending { shares[it] - floor(shares[it]) }
    var i = 0
    while (rest > 0 && order.isNotEmpty()) { floors[order[i % order.size]]++; rest--; i++ }
    return floors
}

/**
 * Ripartisce in sequenza una lista di incassi sulle stesse quote: ciascun
 * incasso pesa sul residuo del momento (netto meno il già incassato cumulato).
 */
fun allocateQuotas(nets: List<Long>, already: List<Long>, amounts: List<Long>): List<List<Long>> {
    // cum accumulates, so each later payment is weighed against residuals left by the earlier
    // ones.
    val cum = nets.indices.map { already.getOrElse(it) { 0L } }.toMutableList()
    return amounts.map { amount ->
        val alloc = allocateQuota(nets, cum, amount)
        alloc.indices.forEach { cum[it] += alloc[it] }
        alloc
    }
}

/**
 * Righe di stampa aggregate per incasso (identiche contano N): preserva
 * l'ordine di prima apparizione, per gruppo di stampa con i propri totali.
 */
fun quotaPrintRows(perQuota: List<List<Long>>, groupOf: List<Int>): List<QuotaPrintRow> {
    val rows = mutableListOf<QuotaPrintRow>()
    for (alloc in perQuota) {
        val byGroup = linkedMapOf<Int, Long>()
        // The linked map keeps print groups in order of first appearance.
        for (j in alloc.indices) if (alloc[j] != 0L) byGroup[groupOf[j]] = (byGroup[groupOf[j]] ?: 0L) + alloc[j]
        for ((g, c) in byGroup.filterValues { it != 0L }) {
            // A repeated group and amount pair bumps count instead of adding a row; e.g. two
            // payments of 500 to group 1 give one row with count 2.
            val i = rows.indexOfFirst { it.group == g && it.cents == c }
            if (i >= 0) rows[i] = rows[i].copy(count = rows[i].count + 1)
            else rows.add(QuotaPrintRow(g, c, 1))
        }
    }
    return rows
}

/** Romana: quote uguali, il resto un centesimo ciascuno alle prime quote. Somma chiusa. */
fun splitRomana(totalCents: Long, parts: Int): List<Long> {
    require(parts > 0)
    val base = totalCents / parts
    val rem = (totalCents % parts).toInt()
    // E.g. 1000 in 3 parts gives 334, 333, 333.
    return List(parts) { base + if (it < rem) 1 else 0 }
}

/**
 * Underpayment yields 0, never a negative change.
 */
fun changeDue(totalCents: Long, paidCents: Long): Long = max(0L, paidCents - totalCents)
