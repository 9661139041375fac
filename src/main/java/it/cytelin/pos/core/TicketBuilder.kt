/*
 * Lays out printable tickets for a point of sale: customer receipts, invoices, kitchen and course
 * tickets, split-bill quotas, void confirmations, courtesy receipts and takings reports, plus a
 * CSV serializer. Each builder creates a Ticket of the given width and appends rows through
 * center, pair, text, sep, blank and barcode, so the order of calls is the order on paper. The
 * private extensions header, items and coversFooter hold the layout that several builders share.
 * Amounts are turned into text by toEuro and quantities by formatQty, and the receipt and invoice
 * builders copy openDrawer onto the finished ticket.
 */
package it.cytelin.pos.core

/* Intestazione: righe non vuote, centrate e ripulite dagli spazi;
 * la prima in evidenza. */
private fun Ticket.header(lines: List<String>) {
    // The index counts only lines that survive the filter, so the first non-blank line is bold
    // even when blank lines come before it: ["", "Bar", "Via Roma"] makes "Bar" bold.
    lines.filter { it.isNotBlank() }.forEachIndexed { i, l -> center(l.trim(), bold = i == 0) }
}

/* Corpo comune a scontrino e fattura: righe articolo e righe SUBTOTALE. */
private fun Ticket.items(items: List<TicketItem>) {
    // A non-null subtotalCents marks a subtotal row, and the sign of totalCents picks the label
    // below it: -200 prints "Sconto", 150 prints "Maggiorazione", and 0 prints only the SUBTOTALE
    // row.
    for (it in items) when {
        // Riga SUBTOTALE: evidenziata, seguita da sconto (totale negativo)
        // o maggiorazione (totale positivo).
        it.subtotalCents != null -> {
            pair("SUBTOTALE", it.subtotalCents.toEuro(), TStyle.BOLD)
            if (it.totalCents < 0) pair("  Sconto", it.totalCents.toEuro())
            if (it.totalCents > 0) pair("  Maggiorazione", it.totalCents.toEuro())
        }
        else -> {
            // The quantity × unit price line appears only when qty differs from 1.0, so a single
            // piece shows just its description and total.
            if (it.qty != 1.0) text("  ${formatQty(it.qty)} x ${it.unitCents.toEuro()}")
            pair(it.description, it.totalCents.toEuro())
            if (it.note.isNotBlank()) text("  > ${it.note}")
        }
    }
}

/** Compone lo scontrino cliente. */
fun buildReceiptTicket(d: ReceiptData, width: Int): Ticket {
    val t = Ticket(width)
    t.header(d.header)
    // Uses the same blank test as header, so the spacer line is added only when header actually
    // printed something.
    if (d.header.any { it.isNotBlank() }) t.blank()
    t.center(d.title, bold = true)
    // A null number leaves the right side of the date row empty.
    t.pair(d.dateTime, d.number?.let { "N. $it" } ?: "")
    if (d.label.isNotBlank()) t.text(d.label, TStyle.BOLD)
    t.sep()
    t.items(d.items)
    t.sep()
    if (d.discount != 0L) {
        t.pair("Subtotale", d.subtotal.toEuro())
        // A positive discount is labelled "Sconto" and printed negated, so 200 shows as
        // toEuro(-200); a negative discount is labelled "Maggiorazione" and shows as a positive
        // amount.
        t.pair(if (d.discount > 0) "Sconto" else "Maggiorazione", (-d.discount).toEuro())
    }
    t.pair("TOTALE", d.total.toEuro(), TStyle.BIG)
    if (d.payments.isNotEmpty()) {
        t.blank()
        for ((m, a) in d.payments) t.pair(m, a.toEuro())
        // The change row sits inside the payments block, so it prints only when there are payments
        // and change is above zero.
        if (d.change > 0L) t.pair("Resto", d.change.toEuro())
    }
    if (d.vat.isNotEmpty()) {
        t.blank()
        for (r in d.vat) t.pair("di cui IVA ${formatRate(r.rate)}", r.vat.toEuro())
    }
    if (d.footer.any { it.isNotBlank() }) {
        t.blank()
        for (l in d.footer.filter { it.isNotBlank() }) t.center(l.trim())
    }
    t.openDrawer = d.openDrawer
    return t
}

/** Piè di pagina dei ticket cucina: coperti totali e, se le voci con
 *  coperti sono più di una, il dettaglio per voce. */
private fun Ticket.coversFooter(covers: List<Pair<String, Int>>) {
    // Entries with zero or negative covers are dropped, and if none remain nothing is printed.
    // [("T1",2),("T2",3)] gives "COPERTI: 5" followed by "2 x T1" and "3 x T2"; a single entry
    // prints only the total.
    val filled = covers.filter { it.second > 0 }
    if (filled.isEmpty()) return
    sep('-')
    text("COPERTI: ${filled.sumOf { it.second }}", TStyle.BOLD)
    if (filled.size > 1)
        for ((ref, n) in filled) text("   $n x $ref", TStyle.BOLD)
}

/** Ticket cucina/bar: arriva in cucina per preparare. */
fun buildKitchenTicket(
    center: String, label: String, dateTime: String, items: List<TicketItem>, width: Int,
    covers: List<Pair<String, Int>> = emptyList(),
): Ticket = Ticket(width).apply {
    center(center.uppercase(), big = true)
    center(label, big = true)
    center(dateTime)
    sep('=')
    for (i in items) {
        text("${formatQty(i.qty)} x ${i.description}", TStyle.BIG)
        if (i.note.isNotBlank()) text("   > ${i.note}", TStyle.BOLD)
    }
    coversFooter(covers)
    sep('=')
}

/** Titolo di una portata: "1a PORTATA". */
fun courseTitle(n: Int) = "${n}a PORTATA"

/** Ticket cucina/bar di un tavolo con portate: un blocco per portata. */
fun buildCourseKitchenTicket(
    center: String, label: String, dateTime: String,
    sections: List<CourseSection>, width: Int,
    covers: List<Pair<String, Int>> = emptyList(),
): Ticket = Ticket(width).apply {
    center(center.uppercase(), big = true)
    center(label, big = true)
    center(dateTime)
    for (s in sections) {
        // Every course block opens with an '=' rule, its title and status, and a '-' rule; the
        // closing '=' comes only once, after the covers footer.
        sep('='); pair(s.title, s.status, TStyle.BOLD); sep('-')
        for (i in s.items) {
            text("${formatQty(i.qty)} x ${i.description}", TStyle.BIG)
            if (i.note.isNotBlank()) text("   > ${i.note}", TStyle.BOLD)
        }
    }
    coversFooter(covers)
    sep('=')
}

/** Foglietto "uscita portata": chiama i piatti al tavolo giusto. */
fun buildCourseCallTicket(
    center: String, label: String, dateTime: String,
    courseTitle: String, items: List<TicketItem>, width: Int,
    covers: List<Pair<String, Int>> = emptyList(),
): Ticket = Ticket(width).apply {
    center(center.uppercase(), bold = true)
    sep('=')
    center(label, big = true)
    center("AVANTI", big = true)
    center(courseTitle, big = true)
    center(dateTime)
    sep('-')
    for (i in items)
        // Unlike the other kitchen tickets, the note goes in parentheses on the same line as the
        // dish instead of on its own bold line.
        text("${formatQty(i.qty)} x ${i.description}" +
            if (i.note.isNotBlank()) " (${i.note})" else "")
    coversFooter(covers)
    sep('=')
}

/** Scontrino di una quota del conto diviso: totale del conto e importo della quota. */
fun buildQuotaTicket(
    header: List<String>, label: String, dateTime: String,
    index: Int, parts: Int, quotaCents: Long, totalCents: Long, width: Int,
): Ticket = Ticket(width).apply {
    header(header)
    blank()
    center("DIVISIONE CONTO", bold = true)
    center(dateTime)
    if (label.isNotBlank()) center(label)
    sep()
    pair("Totale conto", totalCents.toEuro())
    // An empty right side makes this a label-only row that names which share of the bill this is.
    pair("Quota $index di $parts", "")
    pair("QUOTA", quotaCents.toEuro(), TStyle.BIG)
}

/** Rapporto incassi come ticket stampabile. */
fun buildReportTicket(
    header: List<String>, period: String, total: Long, count: Int,
    sections: List<ReportSection>, width: Int,
): Ticket = Ticket(width).apply {
    header(header)
    blank()
    center("RAPPORTO INCASSI", bold = true)
    center(period)
    sep()
    pair("Scontrini emessi", "$count")
    pair("TOTALE", total.toEuro(), TStyle.BIG)
    // A section with no rows is skipped entirely, title included.
    for (s in sections) if (s.rows.isNotEmpty()) {
        blank()
        text(s.title.uppercase(), TStyle.BOLD)
        for ((k, v) in s.rows) pair(k, v.toEuro())
    }
}

/** CSV con separatore ";" e righe CRLF; le celle con caratteri speciali
 *  vanno tra virgolette, con le virgolette interne raddoppiate. */
fun toCsv(rows: List<List<String>>): String = rows.joinToString("\r\n") { row ->
    row.joinToString(";") { cell ->
        if (cell.any { it == ';' || it == '"' || it == '\n' || it == '\r' })
            "\"" + cell.replace("\"", "\"\"") + "\"" else cell
    }
}

/** Conferma di annullamento documento. */
fun buildVoidTicket(
    header: List<String>, number: Int, issuedAt: String, voidedAt: String,
    totalCents: Long, width: Int,
): Ticket = Ticket(width).apply {
    header(header)
    blank()
    center("ANNULLAMENTO DOCUMENTO", bold = true)
    center(voidedAt)
    sep()
    pair("Scontrino n.", "$number")
    pair("Emesso il", issuedAt)
    pair("IMPORTO ANNULLATO", totalCents.toEuro(), TStyle.BOLD)
}

/**
 * Builds the invoice: seller header, buyer block, the item body shared with the receipt, a
 * per-rate taxable and VAT breakdown, total, payments and notes. Unlike the receipt it has no
 * discount or change rows.
 */
fun buildInvoiceTicket(d: InvoicePrint, width: Int): Ticket = Ticket(width).apply {
    header(d.seller)
    blank()
    center(d.title, bold = true)
    center(d.dateLine)
    if (d.copyLabel.isNotBlank()) center(d.copyLabel)
    sep()
    text("CLIENTE", TStyle.BOLD)
    for (l in d.buyer.filter { it.isNotBlank() }) text(l.trim())
    sep()
    items(d.items)
    sep()
    for ((rate, net, vat) in d.vat) {
        pair("Imponibile $rate", net.toEuro())
        // The VAT row is left out only when the amount is zero and the rate label starts with "N";
        // any other label prints its VAT row even when it is zero.
        if (vat != 0L || !rate.startsWith("N")) pair("IVA $rate", vat.toEuro())
    }
    pair("TOTALE", d.total.toEuro(), TStyle.BIG)
    if (d.payments.isNotEmpty()) {
        blank()
        for ((m, a) in d.payments) pair(m, a.toEuro())
    }
    if (d.notes.any { it.isNotBlank() }) {
        blank()
        for (l in d.notes.filter { it.isNotBlank() }) text(l.trim())
    }
    openDrawer = d.openDrawer
}

/**
 * Scontrino di CORTESIA (non fiscale): nessun importo, solo descrizioni e
 * pezzi (i resi contano in negativo), con codice a barre ricavato dal numero.
 */
fun buildCourtesyTicket(d: CourtesyData, width: Int): Ticket = Ticket(width).apply {
    header(d.header)
    if (d.header.any { it.isNotBlank() }) blank()
    center("SCONTRINO DI CORTESIA", bold = true)
    center("Documento non fiscale, senza importi")
    blank()
    pair(d.dateTime, "N. ${d.number}")
    if (d.fiscalRef.isNotBlank()) text("Rif. documento commerciale ${d.fiscalRef}")
    if (d.label.isNotBlank()) text(d.label, TStyle.BOLD)
    sep()
    // The sum is kept as a Double so fractional quantities add up, and returns subtract: three
    // pieces sold and one returned give 2.
    var pieces = 0.0
    for (i in d.items) {
        pair((if (i.isReturn) "RESO " else "") + i.description, "${formatQty(i.qty)} pz")
        pieces += if (i.isReturn) -i.qty else i.qty
    }
    sep()
    pair("Pezzi", formatQty(pieces))
    blank()
    // The same code is printed as a barcode and again as readable text below it, so the ticket can
    // be matched by scanning or by hand.
    val code = CourtesyCode.of(d.number)
    barcode(code)
    center(code, big = true)
    center("Conservare per resi e cambi")
    // Piè di pagina: solo se ha almeno una riga non vuota.
    if (d.footer.any { it.isNotBlank() }) {
        blank()
        for (l in d.footer.filter { it.isNotBlank() }) center(l.trim())
    }
}
