/*
 * Computes FatturaPA invoice totals in integer cents, checks seller and buyer data, and renders
 * the FPR12 XML text. totals turns each FpLine into an FpCalcLine with its net, rate and nature,
 * groups those into per-rate and per-nature summaries, and decides whether the virtual stamp
 * applies. validate and xml both recompute totals from the same FpDoc, so what is checked matches
 * what is written. The private header and body writers share one Xml emitter whose stack of open
 * tags must be closed in reverse order, and every leaf value passes through latin and XML
 * escaping. splitCityLine parses an address line by one regex with an optional five-digit code,
 * a lazy municipality and a two-letter province, set apart by a space or in parentheses, so
 * "00100 Roma (RM)" gives ["00100","Roma","RM"]; "00100 Roma", with no province, stays whole.
 */
package it.cytelin.pos.core

import java.util.Locale
import kotlin.math.abs

/**
 * Splits an Italian address line "<CAP> <municipality> <province>" into its three parts.
 * Best-effort: the whole normalized line is returned as the municipality when it does not parse.
 */
fun splitCityLine(line: String): List<String> {
    val s = line.trim().replace(",", " ").replace(Regex("\\s+"), " ")
    val m = Regex("""^(\d{5})?\s*(.+?)(?:\s+\(?|\s*\()([A-Za-z]{2})\)?$""").find(s)
        ?: return listOf("", s, "")
    return listOf(m.groupValues[1], m.groupValues[2].trim(), m.groupValues[3].uppercase())
}

/**
 * Motore di e-fatturazione (FatturaPA): calcola totali e riepiloghi IVA, valida i dati di
 * venditore e cliente e genera l'XML della fattura elettronica (formato FPR12).
 *
 * Tutti gli importi sono in centesimi (Long).
 */
object FatturaPA {

    /** Regimi fiscali (RegimeFiscale). */
    val regimes = listOf(
        "RF01" to "Ordinario",
        "RF19" to "Forfettario (L. 190/2014)",
        "RF02" to "Contribuenti minimi",
        "RF04" to "Agricoltura e pesca",
        "RF05" to "Vendita sali e tabacchi",
        "RF10" to "Intrattenimenti, giochi",
        "RF11" to "Agenzie di viaggi e turismo",
        "RF12" to "Agriturismo",
        "RF13" to "Vendite a domicilio",
        "RF18" to "Altro",
    )

    /** Modalità di incasso (ModalitaPagamento). */
    val paymentCodes = listOf(
        "MP01" to "Contanti",
        "MP02" to "Assegno",
        "MP05" to "Bonifico",
        "MP08" to "Carta di pagamento",
        "MP12" to "RIBA",
        "MP23" to "PagoPA",
    )

    /**
     * Compared by exact string equality in totals, so a regime code with extra spaces or lowercase
     * letters is not treated as forfettario.
     */
    const val FORFETTARIO = "RF19"
    const val FORFETTARIO_NATURE = "N2.2"
    const val FORFETTARIO_REF =
        "Operazione in franchigia da IVA ai sensi dell'art. 1, commi 54-89, L. 190/2014"

    /** Imposta di bollo virtuale, dovuta oltre STAMP_THRESHOLD centesimi di operazioni esenti. */
    const val STAMP_CENTS = 200L
    /**
     * The comparison in totals is strict: exempt net totalling 7747 cents gets no stamp, while
     * 7748 cents adds the 200-cent stamp.
     */
    const val STAMP_THRESHOLD = 7747L

    /** Valori dei caratteri in posizione dispari (1ª, 3ª, ...) per il controllo del codice fiscale. */
    private val oddValues = intArrayOf(1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16, 10, 22, 25, 24, 23)

    // ----------------------------------------------------------------- calcolo

    fun totals(doc: FpDoc): FpTotals = totals(doc.lines, doc.seller.regime)

    /**
     * Imponibile, imposta e riepilogo per aliquota/natura. L'arrotondamento del riepilogo è la
     * differenza tra l'imponibile aggregato e la somma degli imponibili di riga.
     */
    fun totals(lines: List<FpLine>, regime: String): FpTotals {
        // Under the forfettario regime every line is forced to rate 0 with nature N2.2, and each
        // summary carries FORFETTARIO_REF, whatever vatRate or nature the lines had.
        val forfettario = regime == FORFETTARIO
        // Each line's net is computed on its own, so the summary step can compare the sum of the
        // line nets with the net of the grouped gross.
        val calc = lines.map { line ->
            val rate = if (forfettario) 0.0 else line.vatRate
            FpCalcLine(
                line = line,
                netCents = net(line.grossCents, rate),
                rate = rate,
                nature = when {
                    // Any non-zero rate gets an empty nature, which body and the summary use to
                    // leave out the Natura element. A zero-rate line keeps its own nature, and a
                    // blank one falls back to N2.2.
                    rate != 0.0 -> ""
                    forfettario -> FORFETTARIO_NATURE
                    line.nature.isNotBlank() -> line.nature
                    else -> FORFETTARIO_NATURE
                },
            )
        }
        // Lines that share both rate and nature fall into one group and become one DatiRiepilogo.
        // The same rate with different natures stays separate.
        val summary = calc.groupBy { it.rate to it.nature }
            .map { (key, group) ->
                val (rate, nature) = key
                val gross = group.sumOf { it.line.grossCents }
                // The tax is derived from the grouped gross rather than from the line values, so
                // the summary stays consistent with itself. For example, if line nets sum to 163
                // and net(gross) of the group gives 164, roundingCents is 1.
                val netAggregate = net(gross, rate)
                FpSummary(
                    rate = rate,
                    nature = nature,
                    grossCents = gross,
                    netCents = netAggregate,
                    vatCents = gross - netAggregate,
                    roundingCents = netAggregate - group.sumOf { it.netCents },
                    reference = if (forfettario) FORFETTARIO_REF else "",
                )
            }.sortedWith(compareByDescending<FpSummary> { it.rate }.thenBy { it.nature })
        // Only zero-rate summaries whose nature, before any dot, is N1 to N4 count toward the
        // stamp threshold. For example, N2.2 counts, but N5 and N6.1 do not.
        val exempt = summary.filter { it.rate == 0.0 && it.nature.substringBefore('.') in setOf("N1", "N2", "N3", "N4") }
        return FpTotals(
            lines = calc,
            summary = summary,
            totalCents = lines.sumOf { it.grossCents },
            stamp = exempt.sumOf { it.netCents } > STAMP_THRESHOLD,
        )
    }

    /** Imponibile ricavato dal lordo all'aliquota data. */
    fun net(grossCents: Long, rate: Double): Long = FpDecimal.net(grossCents, rate)

    // -------------------------------------------------------- controlli di forma

    /** Partita IVA a 11 cifre con codice di controllo. */
    fun isValidVat(v: String): Boolean {
        // Leading and trailing spaces are dropped, so the check passes only if exactly 11 digits
        // remain.
        val s = v.trim()
        if (!s.matches(Regex("\\d{11}"))) return false
        var sum = 0
        // Digits at even indexes are added as they are. Those at odd indexes are doubled, and 9 is
        // subtracted when the result exceeds 9. For "12345678903" the first ten digits give
        // 1+4+3+8+5+3+7+7+9+0 = 47.
        for (i in 0 until 10) {
            val n = s[i] - '0'
            sum += if (i % 2 == 0) n else {
                val d = n * 2
                if (d > 9) d - 9 else d
            }
        }
        // The check digit is whatever brings the sum up to a multiple of 10. For a sum of 47 that
        // gives (10 - 7) % 10 = 3, so "12345678903" passes. A sum ending in 0 needs a check digit
        // of 0.
        return (10 - sum % 10) % 10 == s[10] - '0'
    }

    /** Codice fiscale persona fisica (16) o, in forma di partita IVA, società (11). */
    fun isValidFiscalCode(v: String): Boolean {
        val s = v.trim().uppercase()
        // An 11-character code goes to the VAT check, so letters in it fail there.
        if (s.length == 11) return isValidVat(s)
        // The regex accepts either digits or the letters LMNPQRSTUV in the numeric positions, and
        // it only checks the shape of the code.
        if (!s.matches(Regex("[A-Z]{6}[0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{2}[A-Z][0-9LMNPQRSTUV]{3}[A-Z]"))) return false
        var sum = 0
        for (i in 0 until 15) {
            val c = s[i]
            // Digits become 0 to 9 and letters become 0 to 25. That value serves both as an index
            // into oddValues and as the value added directly.
            val value = if (c.isDigit()) c - '0' else c - 'A'
            // Even 0-based indexes, which are the 1st, 3rd and later characters, are looked up in
            // oddValues. The others add their value unchanged.
            sum += if (i % 2 == 0) oddValues[value] else value
        }
        // The 16th character must be the letter at position sum modulo 26 counted from 'A'.
        return ('A' + sum % 26) == s[15]
    }

    /** Validazione dei dati del venditore. */
    fun validateSeller(seller: FpSeller): List<String> {
        val p = seller.party
        // Missing fields are collected into a single message instead of one per field. Province is
        // checked only for length, so two characters of any kind pass.
        val problems = buildList {
            if (p.displayName.isBlank()) add("ragione sociale")
            if (p.vatNumber.isBlank()) add("partita IVA")
            if (p.street.isBlank()) add("indirizzo")
            if (!p.cap.matches(Regex("\\d{5}"))) add("CAP (5 cifre)")
            if (p.town.isBlank()) add("comune")
            if (p.province.length != 2) add("provincia (2 lettere)")
        }
        return buildList {
            if (problems.isNotEmpty()) add("TUA ATTIVITÀ – mancano: ${problems.joinToString(", ")}. Completare in Impostazioni › Fatture")
            // The format check runs only when a VAT number is present, so a blank one is reported
            // only once, in the list of missing fields.
            if (p.vatNumber.isNotBlank() && !isValidVat(p.vatNumber)) add("TUA ATTIVITÀ – partita IVA ${p.vatNumber} non valida (Impostazioni › Fatture)")
            if (p.fiscalCode.isNotBlank() && !isValidFiscalCode(p.fiscalCode)) add("TUA ATTIVITÀ – codice fiscale errato (Impostazioni › Fatture)")
        }
    }

    /** Validazione cliente: CAP, provincia e codici si controllano solo per paese IT (o paese vuoto). */
    fun validateBuyer(buyer: FpBuyer): List<String> {
        val p = buyer.party
        // A blank country counts as Italian here. header and sede, by contrast, test for exactly
        // "IT".
        val italian = p.country.isBlank() || p.country.uppercase() == "IT"
        val problems = buildList {
            if (p.displayName.isBlank()) add("nome o ragione sociale")
            // One identifier is enough: a buyer with only a fiscal code, or only a VAT number,
            // passes this check.
            if (p.vatNumber.isBlank() && p.fiscalCode.isBlank()) add("partita IVA o codice fiscale")
            if (p.street.isBlank()) add("indirizzo")
            if (p.town.isBlank()) add("comune")
            if (italian && !p.cap.matches(Regex("\\d{5}"))) add("CAP (5 cifre)")
            if (italian && p.province.length != 2) add("provincia (2 lettere)")
        }
        return buildList {
            if (problems.isNotEmpty()) add("CLIENTE – mancano: ${problems.joinToString(", ")}")
            if (italian && p.vatNumber.isNotBlank() && !isValidVat(p.vatNumber)) add("CLIENTE – partita IVA ${p.vatNumber} non valida")
            if (italian && p.fiscalCode.isNotBlank() && !isValidFiscalCode(p.fiscalCode)) add("CLIENTE – codice fiscale non valido")
            val sdi = buyer.sdiCode.trim()
            // An empty SDI code is accepted, because header then writes 0000000 and relies on the
            // PEC. Any other length except 7 is reported.
            if (sdi.isNotEmpty() && sdi.length != 7) add("CLIENTE – il codice destinatario SDI ha 7 caratteri")
            if (buyer.pec.isNotBlank() && !buyer.pec.contains('@')) add("CLIENTE – PEC non valida")
        }
    }

    /** Tutti i controlli prima della generazione. */
    fun validate(doc: FpDoc): List<String> {
        val problems = buildList {
            addAll(validateSeller(doc.seller))
            addAll(validateBuyer(doc.buyer))
            if (doc.lines.isEmpty()) add("Nessuna riga in fattura")
            // Totals are computed even when there are no lines, in which case the total is 0 and
            // the summary is empty.
            val totals = totals(doc)
            // A positive total is required only for TD01. TD04 instead needs a related invoice,
            // which body writes as DatiFattureCollegate.
            if (doc.type == DocType.INVOICE && totals.totalCents <= 0) add("Il totale della fattura deve essere positivo")
            if (doc.type == DocType.CREDIT_NOTE && doc.related == null) add("Manca la fattura di riferimento della nota di credito")
            totals.summary.filter { it.rate == 0.0 }.forEach { s ->
                when {
                    // Only zero-rate summaries are checked. A nature outside N1 to N7, with an
                    // optional single-digit subcode, is rejected first. Then a bare N2, N3 or N6
                    // is rejected because it needs a subcode, while values such as N2.1 or N4
                    // pass.
                    !s.nature.matches(Regex("N[1-7](\\.\\d)?")) ->
                        add("Natura IVA \"${s.nature}\" non valida per le righe a 0%")
                    s.nature !in setOf("N2", "N3", "N6") -> Unit
                    else -> add("La natura ${s.nature} in fattura va indicata con il sottocodice (es. ${s.nature}.1, ${s.nature}.2): correggere in Archivi › IVA")
                }
            }
        }
        return problems
    }

    // ------------------------------------------------------------- nome SDI e XML

    /** Nome file SDI: IT<codice trasmittente>_<progressivo>.xml */
    fun fileName(doc: FpDoc): String {
        // The transmitter code prefers the fiscal code and falls back to the VAT number, the same
        // choice header makes for IdCodice.
        val code = doc.seller.party.fiscalCode.trim().uppercase().ifBlank { doc.seller.party.vatNumber.trim() }
        return "IT${code}_${doc.progressive}.xml"
    }

    /** Progressivo alfanumerico (≤10), dal contatore interno in base 36. */
    fun progressive(n: Long): String =
        n.toString(36).uppercase().padStart(5, '0').takeLast(10)

    fun xml(doc: FpDoc): String {
        // Totals are computed once here and passed to body, so the lines, summaries and stamp come
        // from one calculation.
        val totals = totals(doc)
        val x = Xml()
        x.raw("""<?xml version="1.0" encoding="UTF-8"?>""" + "\n")
        // The root element is written raw at indent level 0. That is why Xml indents every tag one
        // level deeper than the size of its stack.
        x.raw("<p:FatturaElettronica versione=\"FPR12\" xmlns:ds=\"http://www.w3.org/2000/09/xmldsig#\" " +
                "xmlns:p=\"http://ivaservizi.agenziaentrate.gov.it/docs/xsd/fatture/v1.2\" " +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">\n")
        x.open("FatturaElettronicaHeader"); header(x, doc); x.close()
        x.open("FatturaElettronicaBody"); body(x, doc, totals); x.close()
        x.raw("</p:FatturaElettronica>\n")
        return x.toString()
    }

    private fun header(x: Xml, doc: FpDoc) {
        val seller = doc.seller
        val buyer = doc.buyer
        // Only a country of exactly "IT", in any case, counts as domestic. A blank country
        // therefore yields "XXXXXXX".
        val domestic = buyer.party.country.uppercase() == "IT"
        x.open("DatiTrasmissione")
        x.open("IdTrasmittente")
        x.leaf("IdPaese", "IT")
        x.leaf("IdCodice", seller.party.fiscalCode.trim().uppercase().ifBlank { seller.party.vatNumber.trim() })
        x.close()
        x.leaf("ProgressivoInvio", doc.progressive.take(10))
        x.leaf("FormatoTrasmissione", "FPR12")
        // Foreign buyers get "XXXXXXX". A domestic buyer with a 7-character SDI code gets that
        // code in uppercase, and everyone else gets "0000000".
        val destinatario = when {
            !domestic -> "XXXXXXX"
            buyer.sdiCode.trim().length == 7 -> buyer.sdiCode.trim().uppercase()
            else -> "0000000"
        }
        x.leaf("CodiceDestinatario", destinatario)
        if (seller.phone.isNotBlank() || seller.email.isNotBlank()) {
            x.open("ContattiTrasmittente")
            phone(seller.phone)?.let { x.leaf("Telefono", it) }
            email(seller.email)?.let { x.leaf("Email", it) }
            x.close()
        }
        // PECDestinatario is written only together with the "0000000" code, so a PEC is ignored
        // when an SDI code or a foreign destination was chosen.
        if (destinatario == "0000000" && buyer.pec.isNotBlank()) x.leaf("PECDestinatario", buyer.pec.trim().take(256))
        x.close()

        x.open("CedentePrestatore")
        x.open("DatiAnagrafici")
        x.open("IdFiscaleIVA")
        x.leaf("IdPaese", "IT")
        x.leaf("IdCodice", seller.party.vatNumber.trim())
        x.close()
        if (seller.party.fiscalCode.isNotBlank()) x.leaf("CodiceFiscale", seller.party.fiscalCode.trim().uppercase())
        anagrafica(x, seller.party)
        // A blank regime is written as RF01. totals still sees the blank value and does not apply
        // forfettario.
        x.leaf("RegimeFiscale", seller.regime.ifBlank { "RF01" })
        x.close()
        sede(x, seller.party)
        val rea = seller.rea
        // IscrizioneREA is written only when both office and number are present. Any SocioUnico
        // value other than SU or SM is left out, and any liquidation value other than LS becomes
        // LN.
        if (rea != null && rea.office.isNotBlank() && rea.number.isNotBlank()) {
            x.open("IscrizioneREA")
            x.leaf("Ufficio", rea.office.trim().uppercase().take(2))
            x.leaf("NumeroREA", rea.number.trim().take(20))
            rea.capitalCents?.let { x.leaf("CapitaleSociale", money(it)) }
            if (rea.soleShareholder == "SU" || rea.soleShareholder == "SM") x.leaf("SocioUnico", rea.soleShareholder)
            x.leaf("StatoLiquidazione", if (rea.liquidation == "LS") "LS" else "LN")
            x.close()
        }
        if (seller.phone.isNotBlank() || seller.email.isNotBlank()) {
            x.open("Contatti")
            phone(seller.phone)?.let { x.leaf("Telefono", it) }
            email(seller.email)?.let { x.leaf("Email", it) }
            x.close()
        }
        x.close()

        x.open("CessionarioCommittente")
        x.open("DatiAnagrafici")
        // The buyer's IdFiscaleIVA is written only when a VAT number is present. Its country
        // defaults to IT, and the number is cut to 28 characters.
        if (buyer.party.vatNumber.isNotBlank()) {
            x.open("IdFiscaleIVA")
            x.leaf("IdPaese", buyer.party.vatCountry.trim().uppercase().ifBlank { "IT" })
            x.leaf("IdCodice", buyer.party.vatNumber.trim().uppercase().take(28))
            x.close()
        }
        if (buyer.party.fiscalCode.isNotBlank()) x.leaf("CodiceFiscale", buyer.party.fiscalCode.trim().uppercase())
        anagrafica(x, buyer.party)
        x.close()
        sede(x, buyer.party)
        x.close()
    }

    private fun anagrafica(x: Xml, p: FpParty) {
        x.open("Anagrafica")
        // When p.isPerson holds, the name is split into Nome and Cognome. Otherwise the single
        // name field goes into Denominazione.
        if (p.isPerson) {
            x.leaf("Nome", p.firstName.trim().take(60))
            x.leaf("Cognome", p.lastName.trim().take(60))
        } else {
            x.leaf("Denominazione", p.name.trim().take(80))
        }
        x.close()
    }

    private fun sede(x: Xml, p: FpParty) {
        // A party that is not domestic gets CAP "00000" and no Provincia. A blank country is also
        // written as Nazione "IT", so such a party gets CAP 00000 with Nazione IT.
        val domestic = p.country.uppercase() == "IT"
        x.open("Sede")
        x.leaf("Indirizzo", p.street.trim().take(60))
        if (p.civic.isNotBlank()) x.leaf("NumeroCivico", p.civic.trim().take(8))
        x.leaf("CAP", if (domestic) p.cap.trim() else "00000")
        x.leaf("Comune", p.town.trim().take(60))
        if (domestic && p.province.isNotBlank()) x.leaf("Provincia", p.province.trim().uppercase().take(2))
        x.leaf("Nazione", p.country.trim().uppercase().ifBlank { "IT" })
        x.close()
    }

    private fun body(x: Xml, doc: FpDoc, t: FpTotals) {
        x.open("DatiGenerali")
        x.open("DatiGeneraliDocumento")
        x.leaf("TipoDocumento", doc.type)
        x.leaf("Divisa", "EUR")
        x.leaf("Data", doc.date)
        x.leaf("Numero", doc.number.take(20))
        if (t.stamp) {
            x.open("DatiBollo")
            x.leaf("BolloVirtuale", "SI")
            x.leaf("ImportoBollo", money(STAMP_CENTS))
            x.close()
        }
        x.leaf("ImportoTotaleDocumento", money(t.totalCents))
        // A long causale is split into several Causale elements. For example, 450 characters
        // produce elements of 200, 200 and 50 characters, and a blank causale produces none.
        doc.causale.trim().takeIf { it.isNotEmpty() }?.chunked(200)?.forEach { x.leaf("Causale", it) }
        x.close()
        // The related invoice is destructured into its document id and date, and the id is cut to
        // 20 characters.
        doc.related?.let { (idDocumento, date) ->
            x.open("DatiFattureCollegate")
            x.leaf("IdDocumento", idDocumento.take(20))
            x.leaf("Data", date)
            x.close()
        }
        x.close()

        x.open("DatiBeniServizi")
        // Line numbers start at 1 and follow the order of doc.lines, because totals keeps that
        // order.
        t.lines.forEachIndexed { i, c ->
            val l = c.line
            x.open("DettaglioLinee")
            x.leaf("NumeroLinea", (i + 1).toString())
            x.leaf("Descrizione", l.description.trim().ifBlank { "Vendita" }.take(1000))
            // The sign of the quantity is dropped, and a quantity of 0 becomes 1.0. The unit price
            // is then derived from the line's net cents and this quantity.
            val qty = kotlin.math.abs(l.qty).takeIf { it > 0 } ?: 1.0
            x.leaf("Quantita", FpDecimal.qty(qty))
            x.leaf("PrezzoUnitario", FpDecimal.unitPrice(c.netCents, qty))
            x.leaf("PrezzoTotale", money(c.netCents))
            x.leaf("AliquotaIVA", rate(c.rate))
            if (c.nature.isNotEmpty()) x.leaf("Natura", c.nature)
            x.close()
        }
        t.summary.forEach { s ->
            x.open("DatiRiepilogo")
            x.leaf("AliquotaIVA", rate(s.rate))
            if (s.nature.isNotEmpty()) x.leaf("Natura", s.nature)
            // Arrotondamento appears only when the grouped net differs from the sum of the line
            // nets.
            if (s.roundingCents != 0L) x.leaf("Arrotondamento", money(s.roundingCents))
            x.leaf("ImponibileImporto", money(s.netCents))
            x.leaf("Imposta", money(s.vatCents))
            // Immediate VAT chargeability is written only for summaries with tax. Zero-rate
            // summaries carry their nature instead.
            if (s.rate > 0) x.leaf("EsigibilitaIVA", "I")
            if (s.reference.isNotEmpty()) x.leaf("RiferimentoNormativo", s.reference.take(100))
            x.close()
        }
        x.close()

        // Zero-amount payments are dropped, and negative amounts, as on credit notes, are written
        // as positive values.
        val payments = doc.payments.filter { it.cents != 0L }
        if (payments.isNotEmpty()) {
            x.open("DatiPagamento")
            // Every payment is declared as a full payment, with no instalment terms.
            x.leaf("CondizioniPagamento", "TP02") // pagamento completo
            payments.forEach { p ->
                x.open("DettaglioPagamento")
                x.leaf("ModalitaPagamento", p.code)
                x.leaf("ImportoPagamento", money(abs(p.cents)))
                x.close()
            }
            x.close()
        }
    }

    /**
     * FpDecimal.money turns cents into the decimal form used in every amount element here.
     */
    fun money(cents: Long): String = FpDecimal.money(cents)

    /** Aliquota IVA in formato decimale. */
    private fun rate(r: Double): String = FpDecimal.rate(r)

    /** Telefono: 5-12 caratteri, ammessi cifre e +. */
    private fun phone(p: String): String? =
        buildString { p.forEach { if (it.isDigit() || it == '+') append(it) } }
            .take(12).takeIf { it.length >= 5 }

    /** Email: 7-256 caratteri, con @. */
    private fun email(e: String): String? =
        e.trim().takeIf { it.length in 7..256 && '@' in it }

    /**
     * Conforma il testo a LATIN-1: € diventa EUR, apici e trattini tipografici diventano ASCII,
     * a capo e tabulazioni diventano spazi; gli altri caratteri fuori dall'insieme vengono
     * ridotti al carattere di base (decomposizione NFD) o, in mancanza, a uno spazio.
     */
    fun latin(s: String): String {
        // These replacements must come before the character loop. Otherwise characters such as the
        // euro sign and typographic quotes, all above code 255, would reach the fallback, and the
        // euro sign would turn into a space instead of EUR.
        val mapped = s
            .replace("€", "EUR")
            .replace('’', '\'')
            .replace('‘', '\'')
            .replace('“', '"')
            .replace('”', '"')
            .replace('–', '-')
            .replace('—', '-')
        return buildString(mapped.length) {
            for (c in mapped) {
                when {
                    // Newlines and tabs are caught before the range test, which would otherwise
                    // treat them as control characters below 32.
                    c == '\n' || c == '\t' -> append(' ')
                    // Code points 32 to 126 and 160 to 255 pass unchanged. Controls, 127 to 159
                    // and anything from 256 up are replaced.
                    c.code < 32 || c.code >= 127 && c.code < 160 || c.code >= 256 ->
                        // carattere fuori dal set ammesso: prova col carattere di base (ā -> a)
                        append(nfd("$c").firstOrNull { it.code in 32..126 } ?: ' ')
                    else -> append(c)
                }
            }
        }
    }

    /** Emettitore XML minimale: l'indentazione segue lo stack dei tag aperti. */
    private class Xml {
        /**
         * The buffer accumulates the whole document, and the stack holds the names of the
         * currently open tags, so close needs no argument.
         */
        private val sb = StringBuilder()
        private val stack = ArrayDeque<String>()

        fun raw(s: String) { sb.append(s) }

        fun open(tag: String) {
            // The indent is computed before the push, so a tag is indented by its depth, plus one
            // level for the raw root element.
            sb.append("  ".repeat(stack.size + 1)).append('<').append(tag).append(">\n")
            stack.addLast(tag)
        }

        fun close() {
            // Popping first makes the closing tag line up with its opening tag. A close with no
            // open tag throws NoSuchElementException.
            val tag = stack.removeLast()
            sb.append("  ".repeat(stack.size + 1)).append("</").append(tag).append(">\n")
        }

        /**
         * A leaf does not change the stack, so it is indented one level deeper than its enclosing
         * open tag.
         */
        fun leaf(tag: String, value: String) {
            sb.append("  ".repeat(stack.size + 1))
                .append('<').append(tag).append('>')
                .append(latin(value).esc())
                .append("</").append(tag).append(">\n")
        }

        /** Escape delle entità XML. */
        private fun String.esc(): String =
            replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;")

        /**
         * Returns everything written so far. Callers must have closed every open tag, or the
         * output will be missing its closing tags.
         */
        override fun toString(): String = sb.toString()
    }
}
