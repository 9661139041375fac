/*
 * Parsing is done by one regex with an optional five-digit code, a lazy municipality and a
 * two-letter province that may be in parentheses, so "00100 Roma (RM)" gives
 * ["00100","Roma","RM"].
 */
package it.cytelin.pos.core

/**
 * Splits an Italian address line "<CAP> <municipality> <province>" into its three parts.
 * Best-effort: the whole normalized line is returned as the municipality when it does not parse.
 */
fun splitCityLine(line: String): List<String> {
    val s = line.trim().replace(",", " ").replace(Regex("\\s+"), " ")
    val m = Regex("""^(\d{5})?\s*(.+?)\s*\(?([A-Za-z]{2})\)?$""").find(s)
        ?: return listOf("", s, "")
    return listOf(m.groupValues[1], m.groupValues[2].trim(), m.groupValues[3].uppercase())
}
