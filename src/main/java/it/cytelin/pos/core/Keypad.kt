/*
 * Keeps keypad input as an immutable value, so each key press returns a new Keypad. entry holds
 * the typed text with a comma as decimal separator. times moves a positive entry into qty, and
 * display then shows "qty × entry".
 */
package it.cytelin.pos.core

data class Keypad(val entry: String = "", val qty: Double? = null) {

    fun digit(d: String): Keypad {
        if (entry.length >= 9) return this
        val c = entry.indexOf(',')
        // Counts the digits after the comma: with entry "1,25", adding "00" would make 4 decimals,
        // so the press is ignored.
        if (c >= 0 && entry.length - c - 1 + d.length > 3) return this  // max 3 decimali
        if (entry == "0" || (entry.isEmpty() && d == "00")) return copy(entry = if (d == "00") "0" else d)
        return copy(entry = entry + d)
    }

    fun comma(): Keypad = when {
        entry.contains(',') -> this
        entry.isEmpty() -> copy(entry = "0,")
        else -> copy(entry = entry + ",")
    }

    /**
     * Backspace on an empty entry drops the fixed quantity instead.
     */
    fun backspace(): Keypad =
        if (entry.isEmpty()) copy(qty = null) else copy(entry = entry.dropLast(1))

    fun clear(): Keypad = Keypad()

    /** Fissa la quantità dall'input corrente, azzerando l'input (solo se numero valido e >0). */
    fun times(): Keypad {
        val n = number() ?: return this
        return if (n <= 0) this else copy(entry = "", qty = n)
    }

    fun number(): Double? = parseNumber(entry)

    /**
     * Importo in centesimi dall'input corrente.
     */
    fun amountCents(integerMeansCents: Boolean = false): Long? =
        parseAmountToCents(entry, integerMeansCents)

    val display: String
        get() = (qty?.let { "${formatQty(it)} × " } ?: "") + entry

    val isEmpty: Boolean get() = entry.isEmpty() && qty == null
}
