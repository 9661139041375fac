/*
 * Produces the text commands of a fiscal printer. Small builders format descriptions, amounts,
 * quantities and codes. receiptCommands() combines them into the ordered command list of a fiscal
 * receipt, and nonFiscalCommands() does the same for a free-text document. bytes() encodes a
 * command for sending, and parseFooter() reads a number pair back out of printer data.
 */
package it.cytelin.pos.core

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * Protocollo a comandi testuali della stampante fiscale.
 */
object EditProto {
    const val STX: Byte = 0x02
    const val ACK: Byte = 0x06
    const val ETX: Byte = 0x03
    const val XON: Byte = 0x11   // riprendi la trasmissione
    const val XOFF: Byte = 0x13  // sospendi la trasmissione

    const val DEFAULT_PORT = 9100

    const val LINE_MAX = 32
    const val DESC_MAX = 30       // "caratteri della descrizione (max 30)"
    const val MESSAGE_MAX = 30

    const val Z_REPORT = "1F"
    const val X_REPORT = "1f"
    const val DEPT_REPORT = "2f"
    const val DRAWER = "a"
    const val CLEAR = "K"

    /** Codici di pagamento predefiniti per descrizione. */
    val defaultPayCodes: Map<String, Int> = mapOf(
        "Contanti" to 1,
        "Bancomat" to 3,
        "Carta di credito" to 3,
        "Buoni pasto" to 4,
        "Altro" to 2,
    )

    /**
     * Double quotes become spaces because the text goes inside quoted fields; runs of whitespace
     * collapse to one space before trimming and truncation, so a"b   c gives "a b c".
     */
    fun text(s: String, max: Int): String =
        Ticket.toAscii(s).map { if (it.code in 0x20..0x7E && it != '"') it else ' ' }.joinToString("")
            .replace(Regex("\\s+"), " ").trim().take(max)

    /** Importo in centesimi senza separatore decimale, in valore assoluto. */
    fun amount(cents: Long): String = abs(cents).toString()

    /** Quantità con al più tre decimali, senza zeri finali. */
    fun qty(q: Double): String {
        // Rounds to thousandths first: 2.5 gives 2500 and then "2.5", while 1.0005 rounds to 1001
        // and then "1.001"; the sign is dropped.
        val milli = (abs(q) * 1000.0).roundToLong()
        val i = milli / 1000
        val f = milli % 1000
        return if (f == 0L) i.toString() else "$i.${f.toString().padStart(3, '0').trimEnd('0')}"
    }

    fun sale(description: String, qty: Double, unitCents: Long, dept: Int): String {
        val d = text(description, DESC_MAX)
        // quantità omessa se pari a 1
        val qtyPart = if (abs(qty - 1.0) < 1e-9) "" else qty(qty) + "*"
        // Example: sale("Pane", 2.0, 150, 1) gives "Pane" in quotes followed by 2*150H1R; an empty
        // description omits the quoted part, and dept is clamped to 1..99.
        return (if (d.isNotEmpty()) "\"$d\"" else "") + qtyPart + amount(unitCents) + "H" +
            dept.coerceIn(1, 99) + "R"
    }

    const val SUBTOTAL = "="
    const val CANCEL_RECEIPT = "99M"
    const val NON_FISCAL_START = "j"
    const val NON_FISCAL_END = "J"

    /** Riga di messaggio; null se il testo è vuoto. */
    fun message(s: String): String? {
        val t = text(s, MESSAGE_MAX)
        return if (t.isEmpty()) null else "\"$t\"@"
    }

    fun payment(cents: Long, code: Int): String = amount(cents) + "H" + code.coerceIn(1, 99) + "T"

    /** Comandi dello scontrino fiscale: righe, subtotali, messaggi di piede e pagamenti (codice 1 per ultimo). */
    fun receiptCommands(
        doc: FiscalDoc, payCode: (FiscalPay) -> Int,
    ): List<String> {
        val out = mutableListOf<String>()
        for (l in doc.items) when (l) {
            is FiscalItem -> {
                if (l.isReturn) {
                    out += "9M"
                    out += sale(l.description, l.qty, l.unitCents, l.dept)
                } else {
                    out += sale(l.description, l.qty, l.unitCents, l.dept)
                    // amount() drops the sign, so only the command suffix chosen here tells the
                    // two directions of an adjustment apart.
                    if (l.adjustmentCents > 0) out += amount(l.adjustmentCents) + "H3M"
                    if (l.adjustmentCents < 0) out += amount(l.adjustmentCents) + "H7M"
                }
            }
            is FiscalSubtotal -> {
                out += SUBTOTAL
                if (l.adjustmentCents > 0) out += amount(l.adjustmentCents) + "H4M"
                if (l.adjustmentCents < 0) out += amount(l.adjustmentCents) + "H8M"
            }
        }
        for (ln in doc.footer) message(ln)?.let { out += it }
        val pays = doc.payments.filter { it.amountCents > 0 }
        // Payments of zero or less are dropped, and both filters keep the original order within
        // their group; payCode is called several times per payment, so it must return the same
        // code each time.
        val ord = pays.filter { payCode(it) != 1 } + pays.filter { payCode(it) == 1 }
        // With no positive payment, a bare 1T is sent.
        if (ord.isEmpty()) out += "1T"
        else ord.forEach { out += payment(it.amountCents, payCode(it)) }
        return out
    }

    /** Documento non fiscale: una riga di messaggio per ogni riga del ticket, codici a barre esclusi. */
    fun nonFiscalCommands(t: Ticket): List<String> {
        val out = mutableListOf(NON_FISCAL_START)
        for (l in t.lines) {
            if (l.style == TStyle.BARCODE) continue
            // Empty lines print as "." so every non-barcode line still produces a printed line.
            out += "\"" + text(l.text, DESC_MAX).ifEmpty { "." } + "\"@"
        }
        out += NON_FISCAL_END
        return out
    }

    fun bytes(command: String): ByteArray = asciiBytes(command)

    /** Estrae la coppia "NNNN-NNNN" senza zeri iniziali; null se assente. */
    fun parseFooter(data: String): Pair<String, String>? {
        // Only the first match counts: "0012-0345" gives ("12", "345"), and an all-zero group
        // gives "0".
        val m = Regex("(\\d{4})-(\\d{4})").find(data) ?: return null
        return m.groupValues[1].trimStart('0').ifEmpty { "0" } to
            m.groupValues[2].trimStart('0').ifEmpty { "0" }
    }
}
