/*
 * Turns point-of-sale data (fiscal documents, voids, plain tickets, display text, reports) into
 * EPSON FiscalPrint XML command bodies, and reads the printer's XML reply back into an
 * EpsonResponse. Every builder returns a body string without the SOAP wrapper, so callers pass it
 * through envelope() before sending. Text is first converted with Ticket.toAscii, then clipped to
 * the printer's widths, then XML-escaped with esc. Descriptions are wrapped by descriptionLines,
 * and receipt() sends the first line as the item and the remaining lines as follow-up messages.
 * Amounts and quantities are sent unsigned, because the tag or adjustmentType already carries the
 * direction.
 */
package it.cytelin.pos.core

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * EPSON FiscalPrint XML: builds printer commands and parses printer responses.
 * - Prices are cents rendered as integer.2-digits (€3.00 -> "3.00", €0.50 -> "0.50").
 * - Item adjustmentType: discount 0 / surcharge 5 (only on non-return items);
 *   subtotal adjustmentType: discount 1 / surcharge 6.
 * - Continuation lines of a long item description are sent as messageType=4 messages right
 *   after the item.
 */
object EpsonXml {
    const val LINE_MAX = 46   // printed line width
    const val DISPLAY_COLS = 20 // customer display columns
    const val DESC_MAX = 38 // one item description line
    const val DESC_LINES = 4 // max description lines per item
    /**
     * This is the 152-character limit; descriptionLines drops any text past it.
     */
    const val DESC_TOTAL = DESC_MAX * DESC_LINES // total description budget

    private val responseTag = Regex("<response\\b([^>]*)>", RegexOption.IGNORE_CASE)
    /**
     * Reads the name="value" pairs inside the response start tag. Single-quoted values are not
     * picked up.
     */
    private val attr = Regex("""(\w+)\s*=\s*"([^"]*)"""")
    private val addInfo = Regex("<addInfo>([\\s\\S]*?)</addInfo>", RegexOption.IGNORE_CASE)
    /**
     * The \1 backreference requires the closing tag to match the opening one, and [^<]* keeps only
     * leaf elements that hold plain text.
     */
    private val field = Regex("<(\\w+)>([^<]*)</\\1>")

    /**
     * Greedy word wrap. Whitespace runs are collapsed to one space, and each word is added to the
     * current line while it still fits in DESC_MAX. For example, words of 30 and 10 chars need
     * 30+1+10=41 > 38, so the second word starts a new line. The result is never empty: blank
     * input yields a single empty string, so receipt() can always call first().
     */
    fun descriptionLines(s: String): List<String> {
        val clean = Ticket.toAscii(s).trim().replace(Regex("\\s+"), " ")
        if (clean.isEmpty()) return listOf("")
        val lines = mutableListOf<String>()
        var cur = StringBuilder()
        for (word in clean.split(' ')) {
            var w = word
            // A word longer than DESC_MAX is flushed as full 38-char chunks. Any pending line is
            // closed first so the chunks do not merge into it, and the remainder continues as an
            // ordinary word.
            while (w.length > DESC_MAX) {
                if (cur.isNotEmpty()) {
                    lines.add(cur.toString())
                    cur = StringBuilder()
                }
                lines.add(w.take(DESC_MAX))
                w = w.drop(DESC_MAX)
            }
            when {
                cur.isEmpty() -> cur.append(w)
                cur.length + 1 + w.length <= DESC_MAX -> cur.append(' ').append(w)
                else -> {
                    lines.add(cur.toString())
                    cur = StringBuilder(w)
                }
            }
        }
        if (cur.isNotEmpty()) lines.add(cur.toString())
        // Lines beyond DESC_LINES are silently discarded.
        return lines.take(DESC_LINES)
    }

    /** XML escape; control characters other than tab are dropped. */
    fun esc(s: String): String = buildString(s.length) {
        // Tabs and characters at or above 0x20 are kept. Other control characters are dropped
        // because they are not legal in XML attribute text.
        for (c in s) when (c) {
            '&' -> append("&amp;")
            '<' -> append("&lt;")
            '>' -> append("&gt;")
            '"' -> append("&quot;")
            '\'' -> append("&apos;")
            else -> if (c.code >= 0x20 || c == '\t') append(c)
        }
    }

    /**
     * The sign is dropped, so -1234 and 1234 both give "12.34", and 5 gives "0.05". Callers rely
     * on this, because the XML carries direction through the tag or adjustmentType.
     */
    fun amount(cents: Long): String {
        val a = abs(cents)
        return "${a / 100}.${(a % 100).toString().padStart(2, '0')}"
    }

    /** Quantity with up to three decimals, trailing zeros dropped. */
    fun qty(q: Double): String {
        // The value is scaled to thousandths and rounded, with NaN treated as 0. For example, 1.25
        // becomes 1250, giving whole "1" and fraction "250" trimmed to "25", so "1.25". A value of
        // 2.0 gives "2", and the sign is dropped.
        val mm = (abs(q) * 1000.0).let { if (it.isNaN()) 0L else it.roundToLong() }
        val whole = (mm / 1000).toString()
        val frac = (mm % 1000).toString().padStart(3, '0').trimEnd('0')
        return if (frac.isEmpty()) whole else "$whole.$frac"
    }

    /**
     * Converts to ASCII and trims before truncating, so the n limit counts printable characters.
     */
    private fun clip(s: String, n: Int) = Ticket.toAscii(s).trim().take(n)

    /** Wraps a command body in a SOAP envelope. */
    fun envelope(body: String): String =
        """<?xml version="1.0" encoding="utf-8"?><s:Envelope xmlns:s="http://schemas.xmlsoap.org/soap/envelope/"><s:Body>$body</s:Body></s:Envelope>"""

    /** Fiscal receipt/return document. */
    fun receipt(d: FiscalDoc): String {
        val op = d.operator
        return buildString {
            append("<printerFiscalReceipt>")
            append("""<beginFiscalReceipt operator="$op" />""")
            // Lines are emitted in list order, so subtotals and their adjustments print where they
            // sit among the items.
            for (l in d.items) when (l) {
                is FiscalItem -> {
                    val tag = if (l.isReturn) "printRecRefund" else "printRecItem"
                    val lines = descriptionLines(l.description)
                    append("""<$tag operator="$op" description="${esc(lines.first())}" quantity="${qty(l.qty)}"""")
                    append(""" unitPrice="${amount(l.unitCents)}" department="${l.dept}" justification="1" />""")
                    // A positive adjustmentCents is a discount and a negative one is a surcharge.
                    // Refund lines never get an adjustment, even when adjustmentCents is set.
                    if (!l.isReturn && l.adjustmentCents != 0L) {
                        val type = if (l.adjustmentCents > 0) "0" else "5"
                        val desc = if (l.adjustmentCents > 0) "SCONTO" else "MAGGIORAZIONE"
                        append("""<printRecItemAdjustment operator="$op" adjustmentType="$type" description="$desc"""")
                        append(""" amount="${amount(l.adjustmentCents)}" department="${l.dept}" justification="1" />""")
                    }
                    // Continuation text must follow the item and its adjustment directly so the
                    // printer attaches it to that line.
                    for (cont in lines.drop(1))
                        append("""<printRecMessage operator="$op" messageType="4" index="1" font="1" message="${esc(cont)}" />""")
                }
                is FiscalSubtotal -> {
                    // With no adjustment, only a plain subtotal is printed.
                    if (l.adjustmentCents == 0L) append("""<printRecSubtotal operator="$op" option="1" />""")
                    else {
                        val type = if (l.adjustmentCents > 0) "1" else "6"
                        val desc = if (l.adjustmentCents > 0) "SCONTO" else "MAGGIORAZIONE"
                        append("""<printRecSubtotalAdjustment operator="$op" adjustmentType="$type" description="$desc"""")
                        append(""" amount="${amount(l.adjustmentCents)}" justification="1" />""")
                    }
                }
            }
            // Blank footer lines are skipped before counting. At most nine lines are sent, indexed
            // 1..9, each clipped to LINE_MAX.
            d.footer.filter { it.isNotBlank() }.take(9).forEachIndexed { i, line ->
                append("""<printRecMessage operator="$op" messageType="3" index="${i + 1}" font="1" message="${esc(clip(line, LINE_MAX))}" />""")
            }
            // Each payment is sent as its own printRecTotal, in list order, with its description
            // clipped to DESC_MAX.
            for (p in d.payments)
                append("""<printRecTotal operator="$op" description="${esc(clip(p.description, DESC_MAX))}" payment="${amount(p.amountCents)}"""")
                    .append(""" paymentType="${p.type}" index="${p.index}" justification="1" />""")
            append("""<endFiscalReceipt operator="$op" />""")
            append("</printerFiscalReceipt>")
        }
    }

    /** Document reference inside a void: `<zRep4> <doc4> <date> <SERIAL>`. */
    fun docReference(zRep: Int, docNumber: Int, dateDdMmYyyy: String, serial: String): String =
        "${zRep.toString().padStart(4, '0')} ${docNumber.toString().padStart(4, '0')}" +
            " $dateDdMmYyyy ${serial.trim().uppercase()}"

    /** Void of a fiscal document. printRecVoid takes operator only: the document reference
     * is sent in the preceding messageType=4 text. */
    fun voidReceipt(reference: String, operator: Int = 1): String =
        "<printerFiscalReceipt>" +
            """<printRecMessage operator="$operator" messageType="4" index="1" font="1" message="${esc("VOID $reference")}" />""" +
            """<printRecVoid operator="$operator" /></printerFiscalReceipt>"""

    /** Non-fiscal document: text lines via printNormal, barcodes as CODE39 with fixed
     * width/height/HRI settings. Centered styles are padded to LINE_MAX columns. */
    fun nonFiscal(t: Ticket, operator: Int = 1): String = buildString {
        append("<printerNonFiscal>")
        append("""<beginNonFiscal operator="$operator" />""")
        for (l in t.lines) {
            // Barcodes skip the ASCII conversion and clipping applied to text lines, and only
            // escaping is applied.
            if (l.style == TStyle.BARCODE) {
                append("""<printBarCode operator="$operator" position="10" width="2" height="66" hRIPosition="0" hRIFont="A" codeType="CODE39" code="${esc(l.text)}" />""")
                continue
            }
            // font: 1 = normal, 2 = bold styles, 4 = big styles
            val font = when (l.style) { TStyle.BOLD, TStyle.CENTER_BOLD -> 2; TStyle.BIG, TStyle.CENTER_BIG -> 4; else -> 1 }
            val centered = l.style == TStyle.CENTER || l.style == TStyle.CENTER_BOLD || l.style == TStyle.CENTER_BIG
            val ascii = Ticket.toAscii(l.text).take(LINE_MAX)
            // Centering pads only on the left. For example, a 20-char line gets (46-20)/2 = 13
            // spaces.
            val data = if (centered) " ".repeat(((LINE_MAX - ascii.length) / 2).coerceAtLeast(0)) + ascii else ascii
            // An empty line is sent as a single space so that the data attribute is never empty.
            append("""<printNormal operator="$operator" font="$font" data="${esc(data.ifEmpty { " " })}" />""")
        }
        append("""<endNonFiscal operator="$operator" />""")
        append("</printerNonFiscal>")
    }

    /** Customer display: exactly 20 columns on a single display line. */
    fun displayLine(left: String, right: String = ""): String {
        val r = Ticket.toAscii(right).take(DISPLAY_COLS)
        val l = Ticket.toAscii(left).take((DISPLAY_COLS - r.length - if (r.isEmpty()) 0 else 1).coerceAtLeast(0))
        val gap = (DISPLAY_COLS - l.length - r.length).coerceAtLeast(0)
        return l + " ".repeat(gap) + r
    }

    /**
     * Each line is padded or cut to 20 columns and the two are concatenated into one 40-char data
     * string. Unlike displayLine, no ASCII conversion is applied here.
     */
    fun displayText(line1: String, line2: String, operator: Int = 1): String {
        val data = line1.padEnd(DISPLAY_COLS, ' ').take(DISPLAY_COLS) +
            line2.padEnd(DISPLAY_COLS, ' ').take(DISPLAY_COLS)
        return "<printerCommand><displayText operator=\"$operator\" data=\"${esc(data)}\" /></printerCommand>"
    }

    fun openDrawer(operator: Int = 1): String =
        "<printerCommand><openDrawer operator=\"$operator\" /></printerCommand>"

    /** Printer status query. */
    fun queryStatus(operator: Int = 1): String =
        "<printerCommand><queryPrinterStatus operator=\"$operator\" statusType=\"0\" /></printerCommand>"

    fun departmentReport(operator: Int = 1): String =
        // directIO 2003, data = two-digit operator followed by "00"
        "<printerCommand><directIO command=\"2003\" data=\"${operator.toString().padStart(2, '0')}00\" /></printerCommand>"

    fun xReport(operator: Int = 1): String =
        "<printerFiscalReport><printXReport operator=\"$operator\" /></printerFiscalReport>"

    fun zReport(operator: Int = 1): String =
        "<printerFiscalReport><printZReport operator=\"$operator\" /></printerFiscalReport>"

    /** Parses `<response success=".." code=".." status="..">` + `<addInfo>` fields. */
    fun parseResponse(xml: String): EpsonResponse {
        // A reply with no response tag becomes a failed response with a fixed code and no info.
        val tag = responseTag.find(xml) ?: return EpsonResponse(false, "RISPOSTA_NON_VALIDA", "", emptyMap())
        val attrs = attr.findAll(tag.groupValues[1])
            .associate { it.groupValues[1] to it.groupValues[2] }
        // Only the first addInfo block is read. If a field name repeats, associate keeps the last
        // value.
        val info = addInfo.find(xml)
            ?.groupValues?.get(1)?.let { body ->
                field.findAll(body).associate { it.groupValues[1] to it.groupValues[2].trim().unescape() }
            } ?: emptyMap()
        return EpsonResponse(
            success = attrs["success"].equals("true", true),
            code = attrs["code"].orEmpty(),
            status = attrs["status"].orEmpty(),
            info = info,
        )
    }

    /** Entity decoding for addInfo values. `&amp;` last: reversing it
     * earlier would double-unescape sequences like `&amp;amp;`. */
    private fun String.unescape(): String = replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    /** Printer error codes -> human-readable hints. */
    fun describe(code: String): String = when (code.uppercase()) {
        "FP_NO_ANSWER", "FP_NO_ANSWER_NETWORK" -> "la stampante non risponde"
        "EPTR_COVER_OPEN" -> "coperchio aperto"
        "EPTR_REC_EMPTY" -> "carta esaurita"
        "EPTR_UNRECOVERABLE" -> "errore della stampante"
        "SCHEMA_ERROR", "SCHEMAERROR" -> "comando non riconosciuto"
        "EPOS_DEVICE_IN_USE", "DEVICE_IN_USE" -> "stampante occupata"
        "DEVICE_BUSY" -> "stampante occupata"
        "PRINTER ERROR" -> "errore della stampante"
        "LAN_ERROR" -> "errore di rete della stampante"
        "LAN_TIME_OUT", "TIMEOUT" -> "tempo scaduto"
        "" -> "errore non specificato"
        else -> code
    }
}
