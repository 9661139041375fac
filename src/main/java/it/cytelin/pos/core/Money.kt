package it.cytelin.pos.core

import kotlin.math.roundToLong

// ------------------------------------------------------------------
// Formattazione / parsing importi (cent interi)
// ------------------------------------------------------------------

/** Formatta cent interi come "1.234,56" (senza simbolo €). Nessun locale touch necessario. */
fun Long.toEuro(): String {
    val neg = this < 0
    val abs = kotlin.math.abs(this)
    val intPart = (abs / 100).toString().reversed().chunked(3).joinToString(".").reversed()
    val dec = (abs % 100).toString().padStart(2, '0')
    val s = "$intPart,$dec"
    return if (neg) "-$s" else s
}

/** Formatta cent interi come "€ 1.234,56". */
fun Long.toEuroSign(): String = "€ " + toEuro()

/** Parsa una stringa utente (es. "12,50", "12.5", "12") in cent. Null se non valida. */
fun parseAmountToCents(text: String, integerMeansCents: Boolean = false): Long? {
    val clean = text.trim().replace("€", "").replace(" ", "")
    if (clean.isEmpty()) return null
    val norm = clean.replace(',', '.')
    return when {
        norm.contains('.') -> (norm.toDoubleOrNull()?.times(100.0))?.roundToLong()
        integerMeansCents -> norm.toLongOrNull() // 1250 => cent
        else -> norm.toDoubleOrNull()?.times(100.0)?.roundToLong()
    }
}

/** Quantità decimal '1,5' o '1.5' */
fun parseNumber(text: String): Double? = text.trim().replace(',', '.').toDoubleOrNull()

/** Formatta una quantità: intera se intera, altrimenti con la virgola (1,5). */
fun formatQty(q: Double): String =
    if (q == kotlin.math.floor(q)) q.toLong().toString()
    else format3(q).trimEnd('0').trimEnd(',')

/** Formatta un'aliquota (es. 21 -> "21%"). */
fun formatRate(r: Double): String = formatQty(r) + "%"
