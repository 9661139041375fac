package it.cytelin.pos.core

import kotlin.math.max

/** Locale‑free fixed‑3 formatting (%.3f). */
object Portable {

    /** Format a Double with exactly 3 decimals, half‑up, no grouping, ',' as decimal separator, '-' sign. */
    fun format3(q: Double): String {
        if (q != q) return "NaN"
        if (q.isInfinite()) return if (q > 0) "Infinity" else "-Infinity"
        val neg = q < 0 || (q == 0.0 && 1 / q < 0)
        val body = kotlin.math.abs(q).toString().lowercase()

        val e = body.indexOf('e')
        val mant = if (e >= 0) body.substring(0, e) else body
        val exp = if (e >= 0) body.substring(e + 1).removePrefix("+").toInt() else 0
        val dot = mant.indexOf('.')
        val intPart = if (dot >= 0) mant.substring(0, dot) else mant
        val fracPart = if (dot >= 0) mant.substring(dot + 1) else ""
        val digits = (intPart + fracPart).trimStart('0').ifEmpty { "0" }

        // Number of zeros to append (>= 0) or digits to drop (< 0) to scale the value by 1000
        val frac3ByDigitsIndex = exp - fracPart.length + 3

        val rounded: String = if (frac3ByDigitsIndex >= 0) {
            digits + "0".repeat(frac3ByDigitsIndex)
        } else {
            val k = -frac3ByDigitsIndex
            val padded = "0".repeat(max(0, k + 1 - digits.length)) + digits
            val truncated = padded.substring(0, padded.length - k)
            if (padded[padded.length - k].code >= '5'.code) increment(truncated) else truncated
        }
        val unsigned = rounded.trimStart('0').padStart(4, '0')

        val signPrefix = if (neg) "-" else ""
        return signPrefix + unsigned.substring(0, unsigned.length - 3) + "," + unsigned.substring(unsigned.length - 3)
    }

    /**
     * Encode a string to US‑ASCII bytes. Lossless for ASCII; non‑ASCII chars (é, €, …) map to
     * '?'. Independent of the system default charset. A surrogate pair becomes a single '?'.
     */
    fun asciiBytes(s: String): ByteArray {
        val out = ByteBuilder()
        var idx = 0
        while (idx < s.length) {
            val c = s[idx]
            when {
                c.code < 0x80 -> out.write(c.code)
                c.isHighSurrogate() && idx + 1 < s.length && s[idx + 1].isLowSurrogate() -> {
                    // Surrogate pair → a single '?'.
                    out.write('?'.code)
                    idx += 2
                    continue
                }
                else -> out.write('?'.code)
            }
            idx += 1
        }
        return out.toByteArray()
    }

    /** Decode US‑ASCII bytes to a String (bytes >= 0x80, if any, become U+FFFD). */
    fun asciiString(b: ByteArray): String {
        val sb = StringBuilder(b.size)
        for (x in b) sb.append(if (x >= 0) x.toInt().toChar() else '\uFFFD')
        return sb.toString()
    }

    private fun increment(d: String): String {
        val a = d.ifEmpty { "0" }.toCharArray()
        for (x in a.indices.reversed()) {
            if (a[x] != '9') { a[x] = (a[x].code + 1).toChar(); return a.concatToString() }
            a[x] = '0'
        }
        return "1" + a.concatToString()
    }
}
