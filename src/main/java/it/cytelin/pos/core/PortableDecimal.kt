/*
 * Does decimal arithmetic on strings of digits, each with a separate sign flag and scale. Longs
 * and doubles come in through ofLong and valueOf. The add, divide and setScale functions align
 * scales and then work on magnitudes only, and roundDiv rounds every drop in scale half away from
 * zero. Results leave as strings through plain and decimal, or as whole cents through net. The
 * digit helpers expect strings with no leading zeros, and norm restores that form after each step.
 */
package it.cytelin.pos.core

import java.io.IOException

/**
 * Aritmetica decimale su stringhe di cifre, con arrotondamento HALF_UP.
 */
object PortableDecimal {
    /** Valore decimale: [digits] senza punto decimale, valore = digits × 10^-scale (la scala può essere negativa). */
    class Dec(val negative: Boolean, val digits: String, val scale: Int) {
        /**
         * This works only because digits are kept normalized. A string such as "00" would not
         * count as zero.
         */
        val isZero: Boolean get() = digits == "0"
    }

    private fun norm(s: String): String {
        val t = s.trimStart('0')
        return if (t.isEmpty()) "0" else t
    }

    /**
     * Multiplies by 10^n by appending zeros. n must not be negative, and "0" stays "0".
     */
    private fun shift(d: String, n: Int): String =
        if (d == "0" || n == 0) d else d + "0".repeat(n)

    /**
     * Works only on normalized strings: the longer one is larger, and strings of equal length
     * compare digit by digit.
     */
    private fun cmp(a: String, b: String): Int = if (a.length != b.length) a.length - b.length else a.compareTo(b)

    /**
     * Adds from the rightmost digit. For "95" + "7", 12 writes 2 and carries 1, then 10 writes 0
     * and carries 1, and the last carry gives "102".
     */
    private fun addN(a: String, b: String): String {
        val sb = StringBuilder()
        var i = a.length - 1
        var j = b.length - 1
        var carry = 0
        while (i >= 0 || j >= 0 || carry > 0) {
            val x = if (i >= 0) a[i--] - '0' else 0
            val y = if (j >= 0) b[j--] - '0' else 0
            val s = x + y + carry
            sb.append(('0' + s % 10))
            carry = s / 10
        }
        return norm(sb.reverse().toString())
    }

    /**
     * Requires a >= b, because only a's digits drive the loop. For example, "100" - "1" builds
     * "099", which norm turns into "99".
     */
    private fun subN(a: String, b: String): String {
        val sb = StringBuilder()
        var i = a.length - 1
        var j = b.length - 1
        var borrow = 0
        while (i >= 0) {
            var x = (a[i--] - '0') - borrow
            val y = if (j >= 0) b[j--] - '0' else 0
            if (x < y) { x += 10; borrow = 1 } else borrow = 0
            sb.append(('0' + (x - y)))
        }
        return norm(sb.reverse().toString())
    }

    @Throws(IOException::class)
    private fun mul(a: String, b: String): String {
        if (a == "0" || b == "0") return "0"
        // Each digit product goes into cell i+j+1 and its carry into cell i+j, so a.length +
        // b.length cells hold the whole product.
        val res = IntArray(a.length + b.length)
        for (i in a.length - 1 downTo 0) for (j in b.length - 1 downTo 0) {
            val m = (a[i] - '0') * (b[j] - '0') + res[i + j + 1]
            res[i + j + 1] = m % 10
            res[i + j] += m / 10
        }
        return norm(res.joinToString(""))
    }

    fun ofLong(v: Long): Dec {
        val s = v.toString()
        return if (s.startsWith("-")) Dec(true, s.substring(1), 0) else Dec(false, s, 0)
    }

    fun valueOf(d: Double): Dec {
        require(!d.isNaN() && !d.isInfinite()) { "numero non valido" }
        var s = d.toString().lowercase()
        val neg = s.startsWith("-")
        if (neg) s = s.removePrefix("-")
        val e = if (s.contains('e')) s.substringAfter('e').removePrefix("+").toInt() else 0
        s = s.substringBefore('e')
        // la notazione scientifica (es. 1.0e-4) diventa cifre più scala corretta dall'esponente
        val frac = s.substringAfter('.', "")
        val intp = s.substringBefore('.') + frac
        val digits = norm(intp)
        // For 1.0E-4 the digits are "10" and the scale is 1 - (-4) = 5, giving 0.0001. For 1.0E10
        // the scale is -9.
        val scale = frac.length - e
        return Dec(neg && digits != "0", digits, scale)
    }

    private fun fixSign(a: Dec): Dec = if (a.digits == "0") Dec(false, "0", a.scale) else a

    fun add(a: Dec, b: Dec): Dec {
        val scale = maxOf(a.scale, b.scale)
        val x = shift(a.digits, scale - a.scale)
        val y = shift(b.digits, scale - b.scale)
        // Equal signs add the magnitudes. Otherwise the smaller magnitude is taken from the larger
        // one, which keeps its sign. For -1.5 + 2, the values align to 15 and 20, giving 5 at
        // scale 1, positive.
        return if (a.negative == b.negative) {
            Dec(a.negative && (x != "0" || y != "0"), addN(x, y), scale)
        } else if (cmp(x, y) >= 0) {
            val r = subN(x, y)
            Dec(a.negative && r != "0", r, scale)
        } else {
            val r = subN(y, x)
            Dec(b.negative && r != "0", r, scale)
        }
    }

    fun divide(a: Dec, b: Dec, scale: Int): Dec {
        require(!b.isZero) { "divisione per zero" }
        // Shifts num or den so that the integer quotient carries exactly scale decimals. For 1/3
        // at scale 2 this gives 100/3 = 33, which is 0.33.
        val extra = scale + b.scale - a.scale
        val num = if (extra >= 0) shift(a.digits, extra) else a.digits
        val den = if (extra >= 0) b.digits else shift(b.digits, -extra)
        return fixSign(Dec(a.negative != b.negative, roundDiv(num, den), scale))
    }

    fun setScale(a: Dec, n: Int): Dec {
        // Raising the scale only appends zeros. Lowering it divides by a power of ten, so 1.235 at
        // scale 2 becomes 1235/10, rounded to 124.
        if (n >= a.scale) return Dec(a.negative, shift(a.digits, n - a.scale), n)
        val den = shift("1", a.scale - n)
        return fixSign(Dec(a.negative, roundDiv(a.digits, den), n))
    }

    /**
     * Works as long division: each quotient digit counts how often den fits into the running
     * remainder. The result then rounds up when twice the remainder reaches den, so ties move away
     * from zero.
     */
    private fun roundDiv(num: String, den: String): String {
        val q = StringBuilder()
        var rem = "0"
        for (i in 0 until num.length) {
            rem = norm(rem + num[i])
            var count = 0
            while (cmp(rem, den) >= 0) { rem = subN(rem, den); count++ }
            q.append(('0' + count))
        }
        var qq = norm(q.toString())
        if (cmp(addN(rem, rem), den) >= 0) qq = addN(qq, "1")
        return qq
    }

    fun strip(a: Dec): Dec {
        if (a.isZero) return Dec(false, "0", 0)
        var d = a.digits
        var s = a.scale
        // The scale can go negative: 1200 becomes 12 with scale -2.
        while (d.length > 1 && d.endsWith('0')) { d = d.dropLast(1); s-- }
        return Dec(a.negative, d, s)
    }

    fun plain(a: Dec): String {
        val sign = if (a.negative && !a.isZero) "-" else ""
        if (a.scale <= 0) return sign + norm(a.digits + "0".repeat(-a.scale))
        // Left padding guarantees an integer digit, so "5" at scale 3 becomes "0005" and then
        // "0.005".
        val s = a.digits.padStart(a.scale + 1, '0')
        return sign + s.substring(0, s.length - a.scale) + "." + s.substring(s.length - a.scale)
    }

    fun toLong(a: Dec): Long {
        require(a.scale == 0)
        return (if (a.negative) "-" + a.digits else a.digits).toLong()
    }

    /** Arrotonda a [maxScale] decimali, toglie gli zeri finali e ne lascia almeno [minScale]. */
    fun decimal(v: Dec, minScale: Int, maxScale: Int): String {
        // For example, 1.5 is rounded at scale 8, stripped back to 15 at scale 1, and then raised
        // to "1.50".
        val r = strip(setScale(v, maxScale))
        val x = if (r.scale < minScale) setScale(r, minScale) else r
        return plain(x)
    }

    /**
     * Reads cents as scale 2, so -5 becomes "-0.05".
     */
    fun money(cents: Long): String = ofLong(cents).let { plain(Dec(it.negative, it.digits, 2)) }
    fun rate(r: Double): String = plain(setScale(valueOf(r), 2))
    fun qty(q: Double): String = decimal(valueOf(q), 2, 8)
    /**
     * Gives the price per unit in whole currency units, for example 1000 cents over 3 units is
     * "3.33333333". A zero quantity fails the divide precondition.
     */
    fun unitPrice(netCents: Long, q: Double): String =
        decimal(divide(ofLong(netCents), valueOf(q * 100.0), 8), 2, 8)

    /**
     * Computes gross × 100 / (100 + rate), rounded half up to whole cents. For 12200 cents at a
     * rate of 22, this is 1220000/122 = 10000.
     */
    @Throws(IOException::class)
    fun net(grossCents: Long, rate: Double): Long {
        if (rate == 0.0) return grossCents
        val gross = ofLong(grossCents)
        val num = mul(gross.digits, "100")
        val den = add(Dec(false, "100", 0), valueOf(rate))
        return toLong(divide(Dec(gross.negative, num, gross.scale), den, 0))
    }
}
