/*
 * Holds shared Italian-locale date formatters and a helper that joins a receipt's Z and fiscal
 * numbers into one reference string.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Receipt
import java.text.SimpleDateFormat
import java.util.Locale

private val fullFmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)
private val timeFmt = SimpleDateFormat("dd/MM HH:mm", Locale.ITALY)

// Builds a receipt's fiscal reference from its Z number and fiscal number; numeric
// parts are zero-padded to four characters, anything else is kept as it is.
private fun fiscalRef(r: Receipt): String {
    // Parsing first drops leading zeros, and padding never truncates, so Z "007" with fiscal
    // "12345" yields "0007-12345".
    val z = r.zNumber.toIntOrNull()?.let { it.toString().padStart(4, '0') } ?: r.zNumber
    val n = r.fiscalNumber.toIntOrNull()?.let { it.toString().padStart(4, '0') } ?: r.fiscalNumber
    return "$z-$n"
}
