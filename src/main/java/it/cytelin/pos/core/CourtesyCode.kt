/*
 * Converts a receipt's progressive number to its zero-padded courtesy code and back. Parse accepts
 * whatever of produces, plus scanner stars and spaces, and returns null for anything else.
 */
package it.cytelin.pos.core

/**
 * Codice della ricevuta di cortesia (NON fiscale): il numero progressivo
 * zero-padded a [DIGITS] cifre.
 */
object CourtesyCode {
    const val DIGITS = 8

    /** Codice di cortesia del numero progressivo [receiptNumber]: "00001234". */
    fun of(receiptNumber: Int): String =
        receiptNumber.toString().padStart(DIGITS, '0')

    /**
     * Numero progressivo dal codice scansionato (o digitato) in cassa. Accetta le
     * cifre con o senza zeri iniziali, con `*` di contorno e spazi. null se il codice
     * non è un progressivo valido (vuoto, più di [DIGITS] + 2 cifre, caratteri non
     * numerici, fuori da 1..Int.MAX_VALUE).
     */
    fun parse(code: String): Int? {
        // Toglie gli `*` di contorno e ogni spazio interno.
        val digits = code.trim().trim('*')
            .filterNot { it.isWhitespace() }
        // The limit allows two digits beyond the padded width, so progressives longer than eight
        // digits still parse; for example "*00001234*" reaches this point as "00001234".
        if (digits.isEmpty() || digits.length > DIGITS + 2) return null
        if (!digits.all { it.isDigit() }) return null
        val n = digits.toLongOrNull() ?: return null   // 10 cifre possono sforare Int
        // Zero and values above the Int range are rejected, such as "0000000000" or "9999999999".
        if (n !in 1L..Int.MAX_VALUE.toLong()) return null
        return n.toInt()
    }
}
