/*
 * Turns cent amounts and doubles into invoice decimal strings, always rounding half-up through
 * BigDecimal. net strips VAT from a gross amount, and unitPrice then divides a net amount by the
 * quantity.
 */
package it.cytelin.pos.core

import java.math.BigDecimal
import java.math.RoundingMode

/**
 * Helper numerici del formatter fatture — valori STRINGA, BigDecimal HALF_UP.
 */
object FpDecimal {
    /** Netto da Lordo (scorporo dell'aliquota, round half-up): rate=0 → net=gross,
     *  nessuna divisione. */
    fun net(grossCents: Long, rate: Double): Long {
        if (rate == 0.0) return grossCents
        // Example: 1220 cents at rate 22 gives 122000/122 = 1000 cents, rounded to whole cents.
        return BigDecimal(grossCents).multiply(BigDecimal(100))
            .divide(BigDecimal(100).add(BigDecimal.valueOf(rate)), 0, RoundingMode.HALF_UP)
            .toLong()
    }

    /** Importi: 2 decimali. */
    fun money(cents: Long): String =
        BigDecimal(cents).movePointLeft(2).setScale(2).toPlainString()

    /** Aliquota: 2 decimali (4→4.00). */
    fun rate(r: Double): String =
        BigDecimal.valueOf(r).setScale(2, RoundingMode.HALF_UP).toPlainString()

    /** Quantita: 2–8 decimali. */
    fun qty(q: Double): String = decimal(BigDecimal.valueOf(q), 2, 8)

    /** PrezzoUnitario = NettoCentesimi/100/Quantita, 2–8 decimali
     *  (arrotonda a 8, mantiene 2 min: 888/600→1.48). */
    fun unitPrice(netCents: Long, q: Double): String {
        // Multiplying q by 100 turns cents into units. A zero quantity makes this divide throw
        // ArithmeticException.
        val v = BigDecimal(netCents)
            .divide(BigDecimal.valueOf(q * 100), 8, RoundingMode.HALF_UP)
        return decimal(v, 2, 8)
    }

    /** Arrotonda a max decimali, toglie gli zeri finali, ne tiene almeno min: 1.00000000→1.00. */
    private fun decimal(v: BigDecimal, min: Int, max: Int): String {
        // Rounding to max comes before stripping, so 2.5 goes to 2.50000000, then 2.5, then is
        // padded to 2.50.
        val s = v.setScale(max, RoundingMode.HALF_UP).stripTrailingZeros()
            .let { if (it.scale() < min) it.setScale(min) else it }
        // toPlainString keeps out exponent form, which stripTrailingZeros can give, such as 1E+2
        // for 100.
        return s.toPlainString()
    }

}
