/*
 * Builds and parses the text commands of a fiscal printer that speaks a framed ASCII protocol.
 * Commands are assembled from fixed-width, zero-padded fields and wrapped by frame with a counter,
 * a station digit and a checksum. Replies are reduced by payload, stripEcho and errorCode.
 * receiptCommands turns a FiscalDoc into an ordered list of sale, refund, adjustment, subtotal,
 * footer and payment commands. It splits subtotal discounts per VAT rate when every rate has a
 * printer index, and otherwise folds them into per-item adjustments. nonFiscalCommands does the
 * same for plain text tickets, and nothing here keeps mutable state.
 */
package it.cytelin.pos.core

import java.io.IOException
import kotlin.math.roundToLong

/**
 * Protocollo CUSTOM: TCP porta 9100, messaggi in chiaro con framing
 * STX (0x02) + contatore(2) + stazione(1) + comando + checksum(2) + ETX (0x03).
 * Conferme: ACK (0x06) / NACK (0x15).
 */
object CustomProto {

    const val STX: Byte = 0x02
    const val ETX: Byte = 0x03
    const val ACK: Byte = 0x06
    const val NACK: Byte = 0x15
    /**
     * LINE_MAX is the column count of a non-fiscal text line, halved for big characters; SHORT_MAX
     * caps the descriptions of refund and payment commands.
     */
    const val LINE_MAX = 42
    const val SHORT_MAX = 22

    // ---- comandi -----------------------------------------------------------
    const val DRAWER = "70081"
    const val CUT = "3013"
    const val CLOSE = "3011"
    const val X_REPORT = "2003"
    const val Z_REPORT = "20020"
    const val LAST_Z = "1104"
    const val TOTALS = "1003"
    const val CANCEL_RECEIPT = "330180000000000000000000000000"
    const val SUBTOTAL = "3003"
    const val OPEN_DOC = "1016"
    const val LAST_RECEIPT_G3 = "1017"
    const val NON_FISCAL_END = "4004"
    const val DATE_TIME = "1001"

    const val DEFAULT_PORT = 9100

    // ---- framing + calcoli -------------------------------------------------
    fun checksum(body: String): String =
        (body.sumOf { it.code } % 100).toString().padStart(2, '0')

    /**
     * The body is the counter modulo 100 as two digits, station '0', then the command; the
     * checksum is the sum of the body's char codes modulo 100, as two digits. Example: cnt 7 and
     * "3013" give body "0703013", whose codes sum to 350, so the frame is STX "070301350" ETX.
     */
    fun frame(cnt: Int, command: String): ByteArray {
        // The counter wraps, so 100 and 0 both give "00".
        val body = (cnt % 100).toString().padStart(2, '0') + "0" + command
        val full = body + checksum(body)
        val out = ByteArray(full.length + 2)
        out[0] = STX
        // Each char becomes one byte from its code, so only ASCII text keeps its value; the
        // builders below pass text through ascii first.
        full.forEachIndexed { i, c -> out[i + 1] = c.code.toByte() }
        out[out.size - 1] = ETX
        return out
    }

    /** Estrae la riga-dati (comando eco + dati + eventuale errore) dalla risposta. */
    @Throws(IOException::class)
    fun payload(raw: ByteArray): String {
        // STX is taken at its first occurrence and ETX at its last, so bytes before the first STX
        // and after the final ETX are ignored.
        val stx = raw.indexOf(STX)
        val etx = raw.lastIndexOf(ETX)
        if (stx >= 0 && etx > stx) {
            // Drops the counter and station (3 chars) and the checksum (2 chars): inner
            // "070301350" yields "3013"; an inner part shorter than 5 chars is returned whole.
            val inner = asciiString(raw.copyOfRange(stx + 1, etx))
            // via contatore + stazione (3 car) e il checksum (2 car)
            return if (inner.length >= 5) inner.substring(3, inner.length - 2) else inner
        }
        // fallback: niente delimitatori — tutta la parte stampabile
        return asciiString(raw).filter { it.code in 0x20..0x7E }.trim()
    }

    /** Riconosce il codice di errore (`...ERR NN ...`), null se assente. */
    fun errorCode(payload: String): Int? {
        val i = payload.indexOf("ERR")
        if (i < 0) return null
        // Only digits right after "ERR" count and at most two are parsed: "ERR16" gives 16, and an
        // "ERR" with no digit right after gives 0, so a found marker never yields null.
        val rest = payload.substring(i + 3).takeWhile { it.isDigit() }
        return rest.take(2).toIntOrNull() ?: 0
    }

    /**
     * Any char below 0x20 or from 0x7E up becomes a space, so every char fits in one frame byte.
     */
    fun ascii(s: String): String =
        Ticket.toAscii(s).map { if (it.code < 0x20 || it.code >= 0x7E) ' ' else it }.joinToString("")

    /** Numero a 9 cifre zero-pad, unita' minime (cent / millesimi). */
    fun num9(cents: Long): String =
        kotlin.math.abs(cents).coerceAtMost(999_999_999L).toString().padStart(9, '0')

    /**
     * Quantity in thousandths, sign dropped, rounded and capped at nine digits: 2.5 becomes
     * "000002500". num9 likewise drops the sign, so a direction must be carried by a type digit in
     * the command.
     */
    fun qty9(q: Double): String =
        (kotlin.math.abs(q) * 1000.0).roundToLong().coerceAtMost(999_999_999L).toString().padStart(9, '0')

    /** Stringa con prefisso di lunghezza a 2 cifre, troncata a [max]. */
    fun text(s: String, max: Int): String {
        // The prefix counts the chars after trimming and truncation: "  ACQUA " with max 22 gives
        // "05ACQUA". Callers keep max at 44 or less, so the prefix stays two digits.
        val t = ascii(s).trim().take(max)
        return t.length.toString().padStart(2, '0') + t
    }

    /**
     * Descrizione di riga per la stampa fiscale: parole distribuite su piu'
     * righe (la prima fino a 44 car., le successive fino a 32), al massimo 5 righe.
     * Le parole troppo lunghe vengono spezzate.
     */
    fun descriptionLines(s: String): List<String> {
        // Words are split on runs of whitespace after the ASCII mapping, and empty pieces are
        // dropped.
        val words = ascii(s).trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
        // Blank input still yields one empty line, so callers can always take first().
        if (words.isEmpty()) return listOf("")
        val lines = mutableListOf<String>()
        var cur = StringBuilder()
        for (w in words) {
            var word = w
            // A word longer than the current limit is cut into chunks. The open line is flushed
            // first so each chunk starts its own line, and the limit is re-read because it drops
            // from 44 to 32 once a line exists. Example: a 50-char first word gives a line of 44
            // and leaves 6 chars to join the next line.
            while (word.length > maxLength(lines)) {
                if (cur.isNotEmpty()) {
                    lines += cur.toString()
                    cur = StringBuilder()
                }
                val max = maxLength(lines)
                lines += word.take(max)
                word = word.drop(max)
            }
            when {
                cur.isEmpty() -> cur.append(word)
                // The 1 accounts for the separating space.
                cur.length + 1 + word.length <= maxLength(lines) -> cur.append(' ').append(word)
                else -> {
                    lines += cur.toString()
                    cur = StringBuilder(word)
                }
            }
        }
        if (cur.isNotEmpty()) lines += cur.toString()
        // Text beyond five lines is dropped.
        return lines.take(DESC_LINES)
    }

    /**
     * The limit depends only on whether a line is already done: 44 for the first, 32 for every
     * later one.
     */
    private fun maxLength(lines: List<String>) = if (lines.isEmpty()) DESC_MAX else EXTRA_MAX

    const val DESC_MAX = 44
    const val DESC_LINES = 5
    const val EXTRA_MAX = 32 // righe extra

    // ---- righe di vendita --------------------------------------------------
    /** Quantita' 1 inviata come zero (implicita). */
    fun sale(dept: Int, qty: Double, unitCents: Long, description: String): String {
        // qty9 turns the substituted 0.0 into "000000000".
        val q = if (qty == 1.0) 0.0 else qty // 1 = implicita
        // Layout: fixed prefix and type '1', quantity(9), department(3) clamped to 1..999,
        // length-prefixed description up to 44, unit price(9), then "00".
        return ("3301" + "1" + qty9(q) +
            dept.coerceIn(1, 999).toString().padStart(3, '0') +
            text(description, DESC_MAX) + num9(unitCents) + "00")
    }

    /** Sconto (importo positivo, tipo '3') o maggiorazione (tipo '2') sulla
     *  riga precedente. */
    fun itemAdjustment(dept: Int, cents: Long): String {
        // A positive amount is a discount (type '3'); zero or negative is a surcharge (type '2').
        // num9 sends only the magnitude either way.
        val desc = if (cents > 0) "SCONTO" else "MAGGIORAZIONE"
        return ("3301" + (if (cents > 0) "3" else "2") + "000000000" +
            dept.coerceIn(1, 999).toString().padStart(3, '0') +
            text(desc, DESC_MAX) + num9(cents) + "00")
    }

    /** Reso di una riga: un solo comando (descrizione corta). */
    fun refund(dept: Int, description: String, totalCents: Long): String =
        "31019" + dept.coerceIn(1, 99).toString().padStart(2, '0') +
            text(description.ifBlank { "RESO" }, SHORT_MAX) + num9(totalCents)

    /** Riga di testo aggiuntiva nello scontrino (max [EXTRA_MAX] caratteri). */
    fun extraLine(s: String): String = "30021" + text(s, EXTRA_MAX)

    /**
     * Pagamento con codice a 2 cifre.
     * [ticketQty] = numero buoni (0 se non applicabile).
     */
    fun payment(code: String, description: String, cents: Long, ticketQty: Int = 0): String {
        // Keeps only the digits and takes the last two, padded: "1" gives "01" and "A12B3" gives
        // "23".
        val c = code.filter { it.isDigit() }.takeLast(2).padStart(2, '0')
        // The voucher count is clamped to 0..99 and sent as two digits.
        val q = ticketQty.coerceIn(0, 99).toString().padStart(2, '0')
        return "3007" + c + q + text(description, SHORT_MAX) + num9(cents)
    }

    /** Toglie dalla risposta l'eco del comando, se restano almeno i dati attesi. */
    fun stripEcho(command: String, payload: String): String {
        // The echo is the command's first four chars. It is removed only if at least the minimum
        // data length for that group remains, otherwise the payload comes back whole: for "1016",
        // "101611" leaves "11", which is under 3, so nothing is stripped.
        val g = command.take(4)
        // lunghezza minima dei dati attesi per comando
        val n = when (g) {
            "1003" -> 60
            "1016" -> 3
            "1001" -> 10
            "1017" -> 14
            "1104" -> 4
            "1213" -> 31
            else -> 1
        }
        // A "1017" reply is accepted with either "1017" or "1018" as its echo.
        val candidates = if (g == "1017") listOf(g, "1018") else listOf(g)
        val eco = candidates.firstOrNull { payload.startsWith(it) }
        if (eco == null || payload.length - eco.length < n) return payload
        return payload.substring(eco.length)
    }

    /**
     * True for commands starting with '1', the group whose replies stripEcho has minimum lengths
     * for.
     */
    fun isQuery(command: String) = command.startsWith("1")

    /** Stato aperture da `1016`: i primi due flag nei primi 3 car. */
    fun openDocument(data: String): Pair<Boolean, Boolean> {
        // Missing chars count as false, so short data gives (false, false).
        val d = data.take(3)
        return Pair(d.getOrNull(0) == '1', d.getOrNull(1) == '1')
    }

    /** Numero dell'ultimo scontrino dalla risposta, posizione secondo la generazione. */
    fun lastReceiptNumber(data: String, gen: Gen): String? {
        // G3 reads chars 10..13, any other generation 56..59, and the data must reach that range.
        // Parsing and re-printing drops leading zeros ("0042" becomes "42"), and non-numeric text
        // gives null.
        val r = if (gen == Gen.G3) 10 until 14 else 56 until 60
        if (data.length < r.last + 1) return null
        return data.substring(r).trim().toIntOrNull()?.toString()
    }

    /** N. Z dalla riga dati della `1104`. */
    fun lastZ(data: String): Int? =
        if (data.length >= 4) data.substring(0, 4).trim().toIntOrNull() else null

    /** Display cliente: due righe da 20, comando `7007`. */
    fun display(line1: String, line2: String): String =
        "7007" + ascii(line1).padEnd(20, '\u0000').take(20) +
            ascii(line2).padEnd(20, '\u0000').take(20)

    /**
     * Annullo documento (`7101A`): Z, numero, data, operatore e matricola.
     */
    fun voidDocument(z: Int, number: Int, dateDdMmYy: String, oper: Char, serial: String): String {
        val zz = z.toString().padStart(4, '0')
        val nn = number.toString().padStart(4, '0')
        val sn = serial.uppercase().let { text(it, 11) }
        // Z and number are zero-padded to four digits, the date is inserted as given, and the
        // serial is uppercased and length-prefixed with at most 11 chars.
        return "7101A$zz$nn$dateDdMmYy$oper${sn}00"
    }

    // ---- sconti/maggiorazioni a subtotale, con aliquote miste --------------

    /**
     * Sconto ('3', importo >= 0) o maggiorazione ('2') a subtotale, in valore,
     * con indice IVA: la quota e' la parte dell'importo sulle voci di quella
     * aliquota (da [subtotalSharesByVat]).
     */
    fun subtotalAdjustment(dept: Int, cents: Long, vatIndex: Int, description: String): String =
        ("3301" + (if (cents >= 0) "3" else "2") + "000000000" +
            dept.coerceIn(1, 999).toString().padStart(3, '0') +
            text(description, DESC_MAX) + num9(kotlin.math.abs(cents)) +
            vatIndex.coerceIn(1, 11).toString().padStart(2, '0'))

    /** Richiesta aliquota di indice [index]. */
    fun vatRateQuery(index: Int): String = "12130000" + index.toString().padStart(2, '0')

    /** Percentuale dalla risposta 1213: i primi 4 caratteri sono l'%·100. */
    fun vatRateOf(data: String): Double? {
        // The first four chars are the rate in hundredths of a percent: "2200" gives 22.0. Fewer
        // than four chars, or non-digits, give null.
        val code = data.take(4)
        if (code.length != 4) return null
        return code.toIntOrNull()?.let { it / 100.0 }
    }

    /**
     * Quota di sconto/maggiorazione a subtotale per ogni aliquota, indicizzata
     * per riga-subtotale: la ripartizione segue il totale di riga delle voci
     * precedenti con importo positivo, con l'ultima a chiudere sul resto (somma
     * esatta). Assente se nessuna voce precedente e' positiva.
     */
    fun subtotalSharesByVat(rows: List<FiscalRow>): Map<Int, Map<Double, Long>> {
        // Non-item rows get 0. The list is mutable because each subtotal's shares are subtracted
        // from it, so a later subtotal splits over amounts already reduced by earlier ones.
        val totals = rows.map {
            if (it is FiscalItem) lineTotal(it.qty, it.unitCents, it.adjustmentCents, it.isReturn) else 0L
        }.toMutableList()
        val out = mutableMapOf<Int, Map<Double, Long>>()
        rows.forEachIndexed { i, row ->
            if (row !is FiscalSubtotal || row.adjustmentCents == 0L) return@forEachIndexed
            // The base is only the items before this subtotal whose remaining total is still
            // positive.
            val base = (0 until i).filter { rows[it] is FiscalItem && totals[it] > 0L }
            val baseSum = base.sumOf { totals[it] }
            if (base.isEmpty() || baseSum == 0L) return@forEachIndexed
            var remaining = row.adjustmentCents
            val shares = mutableMapOf<Double, Long>()
            // Each share is proportional and rounded, and the last item takes whatever remains, so
            // the shares sum exactly to the adjustment. Example: 100 over totals 1000 and 2000
            // gives 33, then 67.
            base.forEachIndexed { n, index ->
                val share = if (n == base.lastIndex) remaining
                else (row.adjustmentCents * totals[index].toDouble() / baseSum).roundToLong()
                totals[index] -= share
                remaining -= share
                val rate = (rows[index] as FiscalItem).vatRate
                // Shares are summed per rate, so two items at the same rate merge into one entry.
                shares[rate] = (shares[rate] ?: 0L) + share
            }
            // The result is keyed by the subtotal's row index, which receiptCommands uses for
            // lookup.
            out[i] = shares
        }
        return out
    }

    // ========================================================================
    // TRADUZIONE DOMINIO → COMANDI
    // ========================================================================

    enum class Gen { G24, G3 }

    /** Traduce un FiscalDoc in comandi (un item per stringa, testi ASCII). */
    fun receiptCommands(
        doc: FiscalDoc,
        vatIndex: (Double) -> Int? = { null }, // aliquota → indice IVA del RT
        payCode: (FiscalPay) -> String,
    ): List<String> {
        val rows = doc.items
        // tutti gli sconti a subtotale mappati su un'aliquota del RT → righe
        // esplicite per aliquota; altrimenti la distribuzione proporzionale
        val perVat = subtotalSharesByVat(rows)
        // Null when every rate in every subtotal's shares has a VAT index, which includes the case
        // with no subtotal shares at all. Otherwise allocateSubtotals runs over one CalcLine per
        // row, and element i is subtracted from item i's gross amount below.
        val displayAdjust = if (perVat.values.all { shares -> shares.keys.all { vatIndex(it) != null } }) null
        else allocateSubtotals(rows.map {
            when (it) {
                is FiscalItem -> CalcLine(it.qty, it.unitCents, it.adjustmentCents, 0.0, it.isReturn, false)
                is FiscalSubtotal -> CalcLine(1.0, 0L, it.adjustmentCents, 0.0, false, true)
            }
        })
        val out = mutableListOf<String>()
        rows.forEachIndexed { i, row ->
            when (row) {
                is FiscalItem -> {
                    val desc = descriptionLines(row.description)
                    if (row.isReturn) {
                        // A return goes out as a single refund command carrying the line total,
                        // and no adjustment command follows it.
                        out += refund(row.dept, desc.first(), lineTotal(row.qty, row.unitCents, row.adjustmentCents, false))
                    } else {
                        out += sale(row.dept, row.qty, row.unitCents, desc.first())
                        // With folding, the adjustment is the gross amount (unit times quantity,
                        // rounded) minus displayAdjust[i]. Example: 250 times 2 against 450 gives
                        // 50, sent as a discount. Without folding, it is the item's own
                        // adjustment.
                        val adjust = if (displayAdjust != null)
                            (row.unitCents * row.qty).roundToLong() - displayAdjust[i]
                        else row.adjustmentCents
                        if (adjust != 0L) out += itemAdjustment(row.dept, adjust)
                    }
                    // Extra description lines come after the sale or refund and its adjustment.
                    desc.drop(1).forEach { out += extraLine(it) }
                }
                is FiscalSubtotal ->
                    if (row.adjustmentCents == 0L) out += SUBTOTAL
                    else if (displayAdjust == null) {
                        // mappatura completa: prima il subtotale, poi una riga
                        // per aliquota sul reparto dell'ultima voce precedente
                        // con quell'aliquota (1 se assente)
                        out += SUBTOTAL
                        // Rates whose share rounded to zero get no command. When folding is
                        // active, a subtotal with an adjustment emits nothing, because its amount
                        // is already inside the item adjustments.
                        val shares = perVat[i].orEmpty().filterValues { it != 0L }
                        val word = if (row.adjustmentCents > 0) "SCONTO" else "MAGGIORAZIONE"
                        // The department is that of the last earlier item with the same rate, or 1
                        // if there is none.
                        shares.forEach { (rate, cents) ->
                            val dept = rows.subList(0, i).filterIsInstance<FiscalItem>()
                                .lastOrNull { it.vatRate == rate }?.dept ?: 1
                            // con piu' aliquote la descrizione riporta l'aliquota
                            val desc = if (shares.size > 1) "$word IVA ${rate.formatRate()}%" else word
                            // The non-null assertion holds because this branch runs only when
                            // every rate has a VAT index.
                            out += subtotalAdjustment(dept, cents, vatIndex(rate)!!, desc)
                        }
                    }
            }
        }
        // Blank footer lines are dropped and at most nine are printed, each as an extra line.
        doc.footer.filter { it.isNotBlank() }.take(9).forEach { out += extraLine(it) }
        doc.payments.forEach { pay ->
            val code = payCode(pay)
            // Only code "05" sends a voucher count of 1, and in defaultPayCodes that code is
            // "Buoni pasto"; every other code sends 0.
            out += payment(code, pay.description, pay.amountCents, if (code == "05") 1 else 0)
        }
        return out
    }

    /**
     * Whole rates print without decimals and others use a comma: 22.0 gives "22" and 5.5 gives
     * "5,5".
     */
    private fun Double.formatRate() =
        if (this == Math.floor(this)) toLong().toString() else toString().replace('.', ',')

    /** Documento non fiscale: righe di testo, caratteri grandi per gli stili BIG. */
    fun nonFiscalCommands(t: Ticket): List<String> {
        val out = mutableListOf("400130000000000")
        t.lines.forEach { line ->
            if (line.style == TStyle.BARCODE) return@forEach
            val big = line.style == TStyle.BIG || line.style == TStyle.CENTER_BIG
            val centered = line.style == TStyle.CENTER || line.style == TStyle.CENTER_BOLD
                || line.style == TStyle.CENTER_BIG
            // caratteri grandi: meta' delle colonne
            val max = if (big) LINE_MAX / 2 else LINE_MAX
            // Text is cut to 21 columns for big styles and to 42 otherwise.
            var s = ascii(line.text).trimEnd().take(max)
            // Centering pads the left with half of the free columns: 10 chars in a big line get
            // (21 - 10) / 2 = 5 spaces.
            if (centered) s = " ".repeat(((max - s.length) / 2).coerceAtLeast(0)) + s
            if (s.isEmpty()) s = " " // riga vuota: uno spazio
            // The size digit is 5 for big characters and 3 otherwise, followed by the text length
            // as two digits.
            val size = if (big) 5 else 3
            out += "4003" + size.toString() + s.length.toString().padStart(2, '0') + s
        }
        out += NON_FISCAL_END // chiude il documento
        return out
    }

    /** Codici pagamento predefiniti per descrizione. */
    val defaultPayCodes: Map<String, String> = mapOf(
        "Contanti" to "01",
        "Bancomat" to "08",
        "Carta di credito" to "03",
        "Buoni pasto" to "05",
        "Altro" to "09",
    )

    /** Descrive il codice di errore Custom per l'operatore. */
    fun describe(code: Int): String = when (code) {
        // Maps codes from errorCode to operator text; any unlisted code, including 0, falls
        // through to "errore N".
        1 -> "file o archivio non presente"
        2 -> "errore lettura memoria di riepilogo"
        3 -> "valore non valido"
        4 -> "errore di codice interno"
        5 -> "operazione non possibile (documento in corso?)"
        7 -> "la parola TOTALE non e' ammessa in una vendita"
        8 -> "operazione gia' eseguita"
        9 -> "totale scontrino eccessivo"
        10 -> "totale giornaliero eccessivo"
        11 -> "importo non corretto"
        12, 13 -> "data / ora non valida"
        14 -> "data diversa da quella della stampante"
        16 -> "carta esaurita"
        18 -> "intestazione non programmata"
        21 -> "un altro terminale sta inviando un documento"
        23 -> "totale negativo"
        24 -> "lunghezza del comando errata o comando non supportato"
        25 -> "pagamento incompleto"
        26 -> "procedura interrotta dall'utente"
        28 -> "aliquota IVA non programmata"
        29 -> "IVA negativa"
        30 -> "memoria di dettaglio esaurita"
        31 -> "memoria di dettaglio quasi esaurita"
        37 -> "coperchio aperto"
        46 -> "resto non consentito"
        47, 59 -> "stampante non fiscalizzata"
        54 -> "chiusura fiscale necessaria"
        55 -> "modo training attivo"
        56 -> "display non collegato"
        57 -> "data e ora non impostate"
        61, 70 -> "24 ore dall'ultima chiusura: eseguire la chiusura giornaliera"
        63 -> "transazione fallita"
        64 -> "coperchio aperto"
        65, 66, 68 -> "errore della testina di stampa"
        67 -> "errore della taglierina"
        74 -> "tempo scaduto in ricezione"
        75, 76, 97, 98 -> "stampante occupata, riprovare"
        else -> "errore $code"
    }
}
