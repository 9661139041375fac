/*
 * Builds the documents screen: a header with fiscal printer actions, a period filter, and tabs for
 * receipts, invoices and customers. Settings and the document range are collected from the view
 * model's flows as Compose state. The selected tab, the shown period label and the Z-close
 * confirmation flag are local remembered state. Fiscal actions go straight to the view model,
 * except the Z close, which first sets a flag that shows a confirmation dialog.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.viewModelScope
import it.cytelin.pos.core.CourtesyCode
import it.cytelin.pos.core.formatQty
import it.cytelin.pos.core.formatRate
import it.cytelin.pos.core.parseAmountToCents
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Customer
import it.cytelin.pos.data.Receipt
import it.cytelin.pos.data.isSubtotal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// ---------------------------- Schermata ----------------------------

@Composable
fun DocumentsScreen(vm: PosViewModel) {
    val settings by vm.settings.collectAsState()
    val range by vm.docRange.collectAsState()
    var tab by remember { mutableIntStateOf(0) }
    // Starts at "Oggi" and changes with each pick, together with the range.
    var periodLabel by remember { mutableStateOf("Oggi") }
    var confirmZ by remember { mutableStateOf(false) }

    Column(Modifier.fillMaxSize()) {
        Column(
            Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Documenti", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))

                // The fiscal actions appear only when fiscalOn; with it off the row holds just the
                // title, which fills the remaining width through weight(1f).
                if (settings.fiscalOn) {
                    OutlinedButton(
                        onClick = { vm.fiscalXReport() },
                    ) { Text("Lettura X") }

                    // The department report is hidden when the printer is flagged custom.
                    if (!settings.fiscalIsCustom) {
                        OutlinedButton(
                            onClick = { vm.fiscalDeptReport() },
                        ) { Text("Reparti") }
                    }

                    // Asks for confirmation before the daily close
                    Button(
                        onClick = { confirmZ = true },
                    ) { Text("Chiusura Z") }
                }
            }

            // Period filter only for receipts and invoices
            if (tab < 2) {
                // Shown only for tab indices 0 and 1, so the customers tab (index 2) has no period
                // filter.
                PeriodChips(
                    selected = periodLabel,
                    onError = { vm.message = it },
                    onPick = { label, r ->
                        periodLabel = label
                        vm.setDocRange(r)
                    },
                )
            }
        }
        TabRow(selectedTabIndex = tab) {
            listOf("Scontrini", "Fatture", "Clienti").forEachIndexed { index, title ->
                Tab(selected = tab == index, onClick = { tab = index }, text = { Text(title) })
            }
        }

        // Any index other than 0 or 1 falls through to the customers tab.
        when (tab) {
            0 -> ReceiptsTab(vm)
            // The invoice label is computed from the range's two bounds and recomputed whenever
            // docRange emits.
            1 -> InvoicesTab(vm, vm.periodLabel(range.first, range.second))
            else -> CustomersTab(vm)
        }
    }

    if (confirmZ) {
        val baseMsg = "Eseguire la chiusura fiscale (Z) sulla stampante? I corrispettivi della giornata vengono chiusi e inviati all'Agenzia delle Entrate."
        // Uses the same custom-printer check as the Reparti button, plus zDeptReport, so the note
        // appears only when a department summary can actually print.
        val extra = if (settings.zDeptReport && !settings.fiscalIsCustom) {
            "\n\nPrima della chiusura la stampante stampa il riepilogo dei reparti."
        } else {
            ""
        }

        // Dismissing clears confirmZ, which removes the dialog on the next recomposition.
        ConfirmDialog(
            title = "Chiusura giornaliera",
            text = baseMsg + extra,
            confirmText = "Esegui chiusura",
            onDismiss = { confirmZ = false },
            onConfirm = { vm.fiscalZReport() },
        )
    }
}

/*
 * Holds shared Italian-locale date formatters and a helper that joins a receipt's Z and fiscal
 * numbers into one reference string.
 */


private val fullFmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)
internal val timeFmt = SimpleDateFormat("dd/MM HH:mm", Locale.ITALY)

// Builds a receipt's fiscal reference from its Z number and fiscal number; numeric
// parts are zero-padded to four characters, anything else is kept as it is.
internal fun fiscalRef(r: Receipt): String {
    // Parsing first drops leading zeros, and padding never truncates, so Z "007" with fiscal
    // "12345" yields "0007-12345".
    val z = r.zNumber.toIntOrNull()?.let { it.toString().padStart(4, '0') } ?: r.zNumber
    val n = r.fiscalNumber.toIntOrNull()?.let { it.toString().padStart(4, '0') } ?: r.fiscalNumber
    return "$z-$n"
}

/*
 * Renders the receipts tab by filtering the model's documents with a free-text query, then showing
 * a summary line, a scrollable list and any open detail dialog. The query is matched locally
 * against number, label, note and amount, plus a set of receipt ids the model returns after a
 * pause in typing. A query that parses as an eight-character courtesy code with no matching listed
 * number also adds a button to open that receipt.
 */


@Composable
private fun ReceiptsTab(model: PosViewModel) {
    // model.start() runs each time the tab enters composition (the scanner opens courtesy codes
    // here), and BarcodeOnDocsReset gives the scanner back when it leaves.
    DisposableEffect(Unit) { model.start(); BarcodeOnDocsReset(model) }
    val docs = model.documents.collectAsState().value
    val range = model.docRange.collectAsState().value
    var query by remember { mutableStateOf("") }
    val colors = MaterialTheme.colorScheme

    // Ricerca dentro le comande: mostra anche gli scontrini di conti che
    // contengono il termine.
    var insideIds by remember { mutableStateOf<Set<String>>(emptySet()) }
    // Any change of query, range or document count cancels the pending effect, so the 250 ms delay
    // acts as a debounce and the model lookup runs only once typing pauses.
    LaunchedEffect(query, range, docs.size) {
        delay(250)
        insideIds = model.receiptIdsContaining(query)
    }

    val q = query.trim()
    val shown = docs.filter { r ->
        r.docType == "" && (q.isEmpty() ||
            q == r.number.toString() ||
            (q.all { it.isDigit() } && q.toIntOrNull() == r.number) ||
            r.label.contains(q, ignoreCase = true) ||
            r.note.contains(q, ignoreCase = true) ||
            r.id in insideIds ||
            amountMatches(r.totalCents, q))
    }
    // Voided receipts stay in the list but are left out of the count and the total; for example, 5
    // shown with 1 voided gives "4 validi" and "1 annullati".
    val active = shown.filter { !it.voided }
    val total = active.sumOf { it.totalCents }
    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top) {
        Column(Modifier.padding(start = 16.dp, top = 10.dp, end = 16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Field("Cerca: numero, conto, nota, prodotto, pagamento o importo (es. 12, Tavolo 5, Rossi, Caffè, Carta, 3,50)", query, { query = it })
            val periodLabel = model.periodLabel(range.first, range.second)
            Text(periodLabel + "  ·  " + active.size + " validi  ·  € " + total.toEuro() +
                (if (shown.any { it.voided }) "  ·  " + shown.count { it.voided } + " annullati" else ""),
                style = MaterialTheme.typography.labelMedium, color = colors.onSurfaceVariant)
        }

        if (shown.isEmpty()) EmptyHint("Nessun documento nel periodo scelto.")

        // Voce virtuale "scontrino di cortesia": compare quando il termine cercato
        // è un codice di cortesia di 8 caratteri che non corrisponde a nessun documento in elenco.
        val asCourtesy = CourtesyCode.parse(query)
        // Parsing uses the raw query while the length check trims it, so both must agree for the
        // button to show.
        if (asCourtesy != null && query.trim().length == 8 && shown.none { it.number == asCourtesy }) {
            TextButton(onClick = { openCourtesyReceipt(model, query) },
                modifier = Modifier.padding(horizontal = 8.dp)) {
                courtesyLabel(asCourtesy)
            }
        }

        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp)) {
            receiptsList(shown, model, colors, this)
        }
    }

    // These dialogs are drawn after the column, so they appear on top of the list, and each closes
    // through its model callback.
    model.docDetail?.let {
        Dialog(onDismissRequest = { model.closeDocDetail() }) {
            Surface(shape = RoundedCornerShape(16.dp)) { DocumentDialog(model, it) { model.closeDocDetail() } }
        }
    }
    model.invoiceDetail?.let { InvoiceDetailDialog(model, it) { model.closeInvoiceDetail() } }
}

/*
 * Shows the full detail of one recorded sale from a ReceiptDetail: a header with number, type and
 * timestamps, an editable note, item lines with their total prices, discounts, the grand total,
 * payments, change, a VAT summary and the action buttons. Every change and print goes through
 * PosViewModel. The composable itself keeps only two local flags, one for the note editor and one
 * for the void confirmation. The receipt fields choose what appears: a non-empty docType marks a
 * document registration, a non-blank fiscalNumber a commercial document, and otherwise the receipt
 * is non-fiscal. Voiding takes two steps: the Annulla button raises the confirmation, and only the
 * AlertDialog actually voids.
 */



/**
 * Dettaglio completo di una registrazione, col prezzo TOTALE per riga.
 * Se è un documento commerciale, mostra anche gli estremi del fiscale agganciato.
 */
@Composable
internal fun DocumentDialog(model: PosViewModel, detail: ReceiptDetail, onClose: () -> Unit) {
    val r = detail.receipt
    val scheme = MaterialTheme.colorScheme
    // Drives the AlertDialog at the end of this function; remember keeps it across recompositions
    // but resets it when the dialog leaves composition.
    var confirm by remember { mutableStateOf(false) }
    val voiding = remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With an empty docType the title is the receipt number, otherwise the registration's
            // own label.
            Text(
                text = if (r.docType.isEmpty()) "Scontrino n. ${r.number}" else r.label,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            if (r.voided) {
                Text("ANNULLATO", color = scheme.error, fontWeight = FontWeight.Bold)
            }
        }
        // The branches are checked in order, so a registration with a non-empty docType gets the
        // "Registrazione" heading even if it also carries a fiscal number.
        val head = when {
            r.docType.isNotEmpty() -> "Registrazione n. ${r.number} negli incassi\n"
            r.fiscalNumber.isNotBlank() -> "Documento commerciale ${fiscalRef(r)}\n"
            else -> "Documento non fiscale\n"
        }
        // Builds the date line, appends the label only when it is not blank, and adds a second
        // line with the void time only when voidedAt is non-null.
        val extra = buildString {
            append(fullFmt.format(Date(r.dateTime)))
            if (r.label.isNotBlank()) append("  ·  ${r.label}")
            r.voidedAt?.let { append("\nAnnullato il ${fullFmt.format(Date(it))}") }
        }
        Text(head + extra, color = scheme.onSurfaceVariant)

        // Nota dello scontrino, modificabile con un tocco.
        var editingNote by remember { mutableStateOf(false) }
        // The whole surface is clickable and opens NoteDialog; a null or blank note shows the
        // "Aggiungi nota" placeholder in the muted color.
        Surface(
            onClick = { editingNote = true },
            shape = RoundedCornerShape(10.dp),
            color = scheme.surfaceVariant
        ) {
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(10.dp)) {
                val note = r.note
                Text(
                    if (note.isNullOrBlank()) "Aggiungi nota" else note,
                    modifier = Modifier.weight(1f),
                    color = if (note.isNullOrBlank()) scheme.onSurfaceVariant else scheme.onSurface
                )
            }
        }
        if (editingNote) {
            // The saved text is handed to the model with the receipt, and onDismiss just clears
            // the local flag.
            NoteDialog(
                title = "Nota dello scontrino n. ${r.number}",
                initial = r.note,
                onDismiss = { editingNote = false },
                onSave = { saveNote(model, r, it) }
            )
        }

        HorizontalDivider()

        // Voci con prezzo TOTALE a destra.
        detail.lines.forEach { ln ->
            if (ln.isSubtotal()) {
                // On a subtotal line, unitCents holds the running amount shown in bold, while
                // totalCents is used only in the discount row below.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text("SUBTOTALE", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(ln.unitCents.toEuro(), fontWeight = FontWeight.Bold)
                }
                // The sign of discountCents picks the label: positive means "Sconto", negative
                // means "Maggiorazione", and zero shows no extra row.
                if (ln.discountCents != 0L) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(
                            if (ln.discountCents > 0) "   Sconto" else "   Maggiorazione",
                            modifier = Modifier.weight(1f)
                        )
                        Text(ln.totalCents.toEuro())
                    }
                }
            } else Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The fixed 36dp quantity column keeps descriptions aligned across lines.
                Text(formatQty(ln.qty), modifier = Modifier.width(36.dp), fontWeight = FontWeight.Bold)
                Column(modifier = Modifier.weight(1f)) {
                    Text((if (ln.isReturn) "RESO " else "") + ln.description)
                    // Collects the secondary details and drops the nulls. A quantity of 2.0 adds
                    // "2 × unit price", but exactly 1.0 leaves that part out. A blank note becomes
                    // null and disappears. A negative discountCents, for example -50, is shown as
                    // "maggiorazione" with the positive amount 50 cents, so no minus sign is
                    // printed.
                    val lineExtra = listOfNotNull(
                        if (ln.qty != 1.0) "${formatQty(ln.qty)} × ${ln.unitCents.toEuro()}" else null,
                        "rep. ${ln.fiscalDeptNumber} · IVA ${formatRate(ln.vatRate)}",
                        ln.note.ifBlank { null },
                        if (ln.discountCents > 0) "sconto ${ln.discountCents.toEuro()}" else null,
                        if (ln.discountCents < 0) "maggiorazione ${(-ln.discountCents).toEuro()}" else null
                    ).joinToString("  ·  ")
                    Text(
                        lineExtra,
                        style = MaterialTheme.typography.labelMedium,
                        color = scheme.onSurfaceVariant
                    )
                }
                // The right column always shows the line total, not the unit price.
                Text(ln.totalCents.toEuro())
            }
        }

        HorizontalDivider()

        // Sconto sul totale (se non già nei subtotali) e totale in evidenza.
        if (r.discountCents != 0L && detail.lines.none { it.isSubtotal() }) {
            // A receipt-level discount row appears only when no line is a subtotal, because
            // subtotal rows already show their own discount and it would otherwise be shown twice.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("Sconto sul totale", modifier = Modifier.weight(1f))
                Text("- ${r.discountCents.toEuro()}")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "TOTALE", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold
            )
            // A voided receipt keeps its total visible but struck through, in line with the
            // dialog's promise that it stays visible.
            Text(
                "€ ${r.totalCents.toEuro()}",
                fontWeight = FontWeight.Bold,
                fontSize = 24.sp,
                textDecoration = if (r.voided) TextDecoration.LineThrough else TextDecoration.None
            )
        }
        // One row per payment; the reference line is added only when ref is not blank.
        detail.payments.forEach { p ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(p.method)
                    if (p.ref.isNotBlank()) Text(
                        p.ref,
                        style = MaterialTheme.typography.labelMedium,
                        color = scheme.onSurfaceVariant
                    )
                }
                Text(p.amountCents.toEuro())
            }
        }
        // Change is shown only when it is strictly positive.
        if (r.changeCents > 0) Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Resto", modifier = Modifier.weight(1f))
            Text(r.changeCents.toEuro())
        }

        // Riepilogo IVA.
        model.receiptVat(detail).forEach { v ->
            Text(
                "IVA ${formatRate(v.rate)}: imponibile ${v.net.toEuro()}, imposta ${v.vat.toEuro()}",
                style = MaterialTheme.typography.labelMedium,
                color = scheme.onSurfaceVariant
            )
        }

        Spacer(Modifier.height(8.dp))

        // Ristampa della ricevuta.
        if (!r.voided && r.docType.isEmpty()) {
            // Reprint is offered only for non-voided plain receipts. The label depends on whether
            // a fiscal number exists: without one, it prints a customer copy.
            TextButton(
                onClick = { model.reprint(detail) },
                contentPadding = PaddingValues(horizontal = 0.dp)
            ) {
                Text(
                    if (r.fiscalNumber.isBlank()) "Stampa copia cliente"
                    else "Ristampa ricevuta ${fiscalRef(r)}"
                )
            }
            TextButton(
                onClick = { printCourtesy(model, detail) },
                contentPadding = PaddingValues(horizontal = 0.dp)
            ) { courtesyText(r) }
        }
        // Una registrazione di fattura o nota di credito apre il suo documento.
        if (r.docType.isNotEmpty()) {
            TextButton(
                onClick = { openInvoice(model, r) },
                contentPadding = PaddingValues(horizontal = 0.dp)
            ) { invoiceText(r) }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = onClose, modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
            ) { Text("Chiudi") }
            // A document registration prints itself as PDF with a wider button (weight 1.4); a
            // plain receipt prints whatever fiscalDocFor(detail) returns.
            if (r.docType.isNotEmpty()) {
                Button(
                    onClick = { model.printDocumentPdf(r) }, modifier = Modifier
                        .weight(1.4f)
                        .height(48.dp)
                ) { Text("Scarica PDF") }
            } else {
                OutlinedButton(
                    onClick = { model.printDocumentPdf(fiscalDocFor(detail)) }, modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                ) { Text("PDF") }
            }
            // Same condition as reprint: only non-voided receipts with an empty docType can be
            // voided.
            if (!r.voided && r.docType.isEmpty()) {
                Button(
                    // A fiscal receipt is voided on the printer with its reference; any other
                    // receipt is only marked as voided.
                    onClick = { if (r.fiscalNumber.isBlank()) confirm = true else showDialog(voiding) },
                    modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = scheme.error, contentColor = scheme.onError
                    )
                ) { Text("Annulla") }
            }
        }
    }
    if (confirm) {
        // Dismissing or pressing "Indietro" only clears the flag. Confirming voids by r.id and
        // then calls onClose, so the whole detail closes instead of showing the updated state.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Annullare questa registrazione?") },
            text = {
                Text(
                    "La registrazione resta visibile e marcata come annullata.",
                    fontWeight = FontWeight.SemiBold
                )
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text("Indietro") }
            },
            confirmButton = {
                Button(onClick = { model.voidRegistration(r.id); onClose() }) {
                    Text("Annulla")
                }
            }
        )
    }
    if (readDialogFlag(voiding)) VoidDialog(model, detail) { dismissDialog(voiding) }
}

/*
 * Builds the pieces of the documents screen and forwards their actions to PosViewModel. The note
 * row switches between an add prompt and the saved note, and the courtesy and invoice labels are
 * derived from the receipt's number and document type. Dialog visibility lives in Boolean
 * MutableState flags toggled by small helpers. The void dialog seeds its editable fields from the
 * model's proposed reference, keyed on the receipt id.
 */


/**
 * Writing the flag through these helpers updates a Compose state, so any composable reading it
 * recomposes.
 */
private fun readDialogFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, v: Boolean) { state.value = v }
private fun setFlagTrue(state: MutableState<Boolean>) = setFlag(state, true)
private fun setFlagFalse(state: MutableState<Boolean>) = setFlag(state, false)

@Composable
private fun noteRow(
    receipt: Receipt,
    scheme: androidx.compose.material3.ColorScheme,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank note, empty or only whitespace, shows the prompt in the muted onSurfaceVariant
        // colour, otherwise the note in onSurface; weight(1f) gives the text all leftover width,
        // pushing the action label to the row's end.
        Text(
            if (receipt.note.isBlank()) "Aggiungi una nota (non stampata)" else "Nota: ${receipt.note}",
            modifier = Modifier.weight(1f),
            color = if (receipt.note.isBlank()) scheme.onSurfaceVariant else scheme.onSurface,
        )
        // Uses the same blank test as the text beside it, so the label and text always agree.
        Text(if (receipt.note.isBlank()) "Aggiungi" else "Modifica", color = scheme.primary, fontWeight = FontWeight.Bold)
    }
}

private fun saveNote(model: PosViewModel, receipt: Receipt, s: String) = model.setDocumentNote(receipt, s)

private fun printCourtesy(model: PosViewModel, detail: ReceiptDetail) = model.printCourtesy(detail)

@Composable
private fun androidx.compose.foundation.layout.RowScope.courtesyText(receipt: Receipt) {
    // The code is computed from receipt.number, not from the receipt id.
    Text("Stampa scontrino di cortesia (codice ${CourtesyCode.of(receipt.number)})")
}

private fun openInvoice(model: PosViewModel, receipt: Receipt) = model.openInvoiceOfReceipt(receipt)

@Composable
private fun androidx.compose.foundation.layout.RowScope.invoiceText(receipt: Receipt) {
    // Only a docType of exactly "FT" gets the invoice label; every other value gets the credit
    // note label.
    Text(if (receipt.docType == "FT") "Apri fattura" else "Apri nota di credito")
}

private fun reprint(model: PosViewModel, detail: ReceiptDetail) = model.reprint(detail)

private fun showDialog(state: MutableState<Boolean>) = setFlag(state, true)
/**
 * Dismissing and closing both clear the same flag, so they behave identically.
 */
private fun dismissDialog(state: MutableState<Boolean>) = setFlag(state, false)
private fun closeDialog(state: MutableState<Boolean>) = setFlag(state, false)

private fun voidReceiptAction(model: PosViewModel, detail: ReceiptDetail) = model.voidReceipt(detail)

@Composable
private fun VoidDialog(model: PosViewModel, detail: ReceiptDetail, dismiss: () -> Unit) {
    val r = detail.receipt
    // The proposed reference and its editable fields are reset whenever another receipt is shown.
    val ref = remember(r.id) { model.proposedVoidRef(r) }
    // Each field is its own state seeded from ref, so edits change these states and leave ref
    // untouched.
    val znum = remember(r.id) { mutableStateOf(ref.z) }
    val num = remember(r.id) { mutableStateOf(ref.number) }
    val date = remember(r.id) { mutableStateOf(ref.date) }
    // Confirm gets the three state holders rather than their values; the outside-tap dismissal and
    // the dismiss button both run dismiss.
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { VoidDialogConfirmButton(model, detail, date, znum, num, dismiss) },
        dismissButton = { VoidDialogCancelButton(dismiss) },
        title = {},
        text = { VoidDialogContent(r, date, znum, num) },
    )
}

/*
 * Builds the dialog parts for voiding a receipt, plus a check of whether a typed amount equals a
 * receipt total. The content composable edits three caller-held text states (closure, document
 * number, date), and the confirm button reads the same states into a PosViewModel.VoidRef. The
 * caller must create those states once and pass the same objects to both composables, or the
 * button will send stale or empty values.
 */


// Only a query with a decimal separator is read as an amount and compared with the total.
private fun amountMatches(totalCents: Long, q: String): Boolean {
    // Removes the euro sign and outer spaces, so "€ 12,50" becomes "12,50" before parsing.
    val raw = q.replace("€", "").trim()
    if (raw.isEmpty()) return false
    val withSep = raw.any { it == ',' || it == '.' }
    if (withSep) {
        val c = parseAmountToCents(raw)
        // A query that parseAmountToCents cannot read gives null and so never matches.
        return c != null && c == totalCents
    }
    // Plain digits such as "12" stay unmatched here, leaving them for other kinds of search.
    return false
}

@Composable
private fun VoidDialogContent(
    rec: Receipt,
    s: MutableState<String>,
    targetZ: MutableState<String>,
    targetDoc: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Scontrino n. ${rec.number} di € ${rec.totalCents.toEuro()}. " +
                "La stampante emetterà il documento di annullo riferito a:",
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The closure and document fields keep only digits, but unlike the date they have no
            // length cap.
            Field(
                "Chiusura (Z)",
                targetZ.value,
                { targetZ.value = it.filter(Char::isDigit) },
                Modifier.weight(1f),
                keyboardType = KeyboardType.Number,
            )
            Field(
                "Numero doc.",
                targetDoc.value,
                { targetDoc.value = it.filter(Char::isDigit) },
                Modifier.weight(1f),
                keyboardType = KeyboardType.Number,
            )
        }
        Field(
            "Data (ggmmaaaa)",
            s.value,
            { s.value = it.filter(Char::isDigit).take(8) },
            keyboardType = KeyboardType.Number,
        )
        Text(
            "Devono coincidere con \"DOCUMENTO N. chiusura-numero\" stampato sullo scontrino originale.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun VoidDialogConfirmButton(
    vm: PosViewModel,
    detail: ReceiptDetail,
    date: MutableState<String>,
    targetZ: MutableState<String>,
    targetDoc: MutableState<String>,
    dismiss: () -> Unit,
) {
    // The three strings go to voidReceipt as typed, with no check here, so empty fields pass
    // through unchanged.
    TextButton(
        onClick = {
            vm.voidReceipt(
                detail,
                PosViewModel.VoidRef(
                    targetZ.value,
                    targetDoc.value,
                    date.value,
                ),
            )
            dismiss()
        },
    ) { Text("Annulla scontrino") }
}

@Composable
private fun VoidDialogCancelButton(dismiss: () -> Unit) {
    TextButton(onClick = dismiss) { Text("Indietro") }
}

// ---------------------------- Scontrini: elenco e cortesia ----------------------------

/** Righe dell'elenco scontrini, una per documento, con il numero come chiave. */
private fun receiptsList(items: List<Receipt>, model: PosViewModel, cs: ColorScheme, scope: LazyListScope) {
    scope.items(items.size, key = { items[it].id }) { ReceiptItemContent(items, model, cs, it) }
}

/** Apre lo scontrino del codice di cortesia letto o digitato. */
internal fun openCourtesyReceipt(model: PosViewModel, code: String) {
    model.viewModelScope.launch { OpenCourtesyCodeAction(code, model).execute() }
}

@Composable
private fun courtesyLabel(number: Int) {
    Text("Apri lo scontrino n. $number (codice di cortesia)")
}

/** Lo scontrino di cui si fa il PDF: quello del dettaglio aperto. */
private fun fiscalDocFor(detail: ReceiptDetail): Receipt = detail.receipt

// ---------------------------- Fatture ----------------------------

@Composable
private fun InvoicesTab(model: PosViewModel, label: String) {
    val invoices by model.invoices.collectAsState()
    val cs = MaterialTheme.colorScheme
    val selected = remember { mutableStateMapOf<String, Boolean>() }
    val chosen = invoices.filter { selected[it.id] == true }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "$label  ·  ${invoices.size} documenti",
                style = MaterialTheme.typography.labelMedium, color = cs.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            // Marks the checked invoices as sent to the SDI and clears the selection.
            OutlinedButton(
                onClick = { model.markInvoicesSent(chosen); selected.clear() },
                enabled = chosen.isNotEmpty(),
            ) { Text("Segna inviate (${chosen.size})") }
        }
        if (invoices.isEmpty()) EmptyHint("Nessuna fattura nel periodo scelto.")
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp)) {
            items(invoices.size, key = { invoices[it].id }) { i ->
                InvoiceItemContent(invoices, selected, model, cs)(this, i)
            }
        }
    }
    model.invoiceDetail?.let { InvoiceDetailDialog(model, it) { model.closeInvoiceDetail() } }
}

/** Dettaglio di una fattura: cliente, righe, totali, nota, ristampa. */
@Composable
private fun InvoiceDetailDialog(model: PosViewModel, detail: PosViewModel.InvoiceDetail, onClose: () -> Unit) {
    val inv = detail.invoice
    val scheme = MaterialTheme.colorScheme
    var editingNote by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(inv.title) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(fullFmt.format(Date(inv.date)), modifier = Modifier.weight(1f), color = scheme.onSurfaceVariant)
                    Surface(
                        shape = RoundedCornerShape(6.dp),
                        color = if (inv.sentAt == null) scheme.tertiaryContainer else scheme.secondaryContainer,
                    ) { InvoiceSentLabel(inv, scheme)() }
                }
                Text(inv.customerName, fontWeight = FontWeight.Bold)
                listOf(
                    inv.customerVat.ifBlank { null }?.let { "P. IVA $it" },
                    inv.customerFiscalCode.ifBlank { null }?.let { "C.F. $it" },
                    inv.customerAddress.ifBlank { null },
                ).filterNotNull().forEach { Text(it, style = MaterialTheme.typography.labelMedium) }
                Surface(
                    onClick = { editingNote = true },
                    shape = RoundedCornerShape(10.dp),
                    color = scheme.surfaceVariant,
                ) {
                    Text(
                        inv.note.ifBlank { "Aggiungi nota" },
                        modifier = Modifier.fillMaxWidth().padding(10.dp),
                        color = if (inv.note.isBlank()) scheme.onSurfaceVariant else scheme.onSurface,
                    )
                }
                HorizontalDivider()
                detail.lines.forEach { ln ->
                    Row(Modifier.fillMaxWidth()) {
                        Text("${formatQty(ln.qty)} × ${ln.description}", modifier = Modifier.weight(1f))
                        Text(ln.grossCents.toEuro())
                    }
                }
                HorizontalDivider()
                Row(Modifier.fillMaxWidth()) {
                    Text("Imponibile", modifier = Modifier.weight(1f)); Text(inv.netCents.toEuro())
                }
                Row(Modifier.fillMaxWidth()) {
                    Text("IVA", modifier = Modifier.weight(1f)); Text(inv.vatCents.toEuro())
                }
                Row(Modifier.fillMaxWidth()) {
                    Text("TOTALE", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold)
                    Text("€ ${inv.totalCents.toEuro()}", fontWeight = FontWeight.Bold)
                }
            }
        },
        confirmButton = { TextButton(onClick = onClose) { Text("Chiudi") } },
        dismissButton = {
            Row {
                if (inv.sentAt == null) TextButton(onClick = { model.markInvoicesSent(listOf(inv)) }) { Text("Segna inviata") }
                TextButton(onClick = { model.reprint(detail) }) { Text("Ristampa") }
            }
        },
    )
    if (editingNote) {
        NoteDialog(
            title = "Nota di ${inv.title}",
            initial = inv.note,
            onDismiss = { editingNote = false },
            onSave = { model.setDocumentNote(inv, it) },
        )
    }
}

// ---------------------------- Clienti ----------------------------

@Composable
private fun CustomersTab(model: PosViewModel) {
    val customers by model.customers.collectAsState()
    val editing = remember { mutableStateOf<Customer?>(null) }
    val deleting = remember { mutableStateOf<Customer?>(null) }
    var query by remember { mutableStateOf("") }
    val shown = customers.filter {
        query.isBlank() || it.displayName.contains(query.trim(), ignoreCase = true) ||
            it.vatNumber.contains(query.trim()) || it.fiscalCode.contains(query.trim(), ignoreCase = true)
    }
    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 16.dp, top = 10.dp, end = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Field("Cerca cliente", query, { query = it }, Modifier.weight(1f))
            Button(onClick = { editing.value = Customer() }) { Text("Nuovo cliente") }
        }
        if (shown.isEmpty()) EmptyHint("Nessun cliente in rubrica.")
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(vertical = 8.dp)) {
            items(shown.size, key = { shown[it].id }) { i ->
                CustomersItemContent(shown, editing, deleting)(this, i)
            }
        }
    }
    editing.value?.let { c -> CustomerDialog(model, c) { editing.value = null } }
    deleting.value?.let { c ->
        ConfirmDialog(
            title = "Elimina cliente",
            text = "Eliminare ${c.displayName} dalla rubrica?",
            confirmText = "Elimina",
            onDismiss = { deleting.value = null },
            onConfirm = { model.deleteCustomer(c) },
        )
    }
}

/** Partita IVA, codice fiscale e indirizzo del cliente su una riga. */
internal fun customerSubtitle(c: Customer): String = listOf(
    c.vatNumber.ifBlank { null }?.let { "P. IVA $it" },
    c.fiscalCode.ifBlank { null }?.let { "C.F. $it" },
    c.addressLine.ifBlank { null },
).filterNotNull().joinToString("  ·  ").ifEmpty { "Dati fiscali mancanti" }

/** Scheda cliente: i campi della rubrica, salvati insieme. */
@Composable
private fun CustomerDialog(model: PosViewModel, customer: Customer, onClose: () -> Unit) {
    var c by remember(customer.id) { mutableStateOf(customer) }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(if (customer.displayName.isBlank()) "Nuovo cliente" else customer.displayName) },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Field("Ragione sociale", c.name, { c = c.copy(name = it) })
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Field("Nome", c.firstName, { c = c.copy(firstName = it) }, Modifier.weight(1f))
                    Field("Cognome", c.lastName, { c = c.copy(lastName = it) }, Modifier.weight(1f))
                }
                Field("Partita IVA", c.vatNumber, { c = c.copy(vatNumber = it) })
                Field("Codice fiscale", c.fiscalCode, { c = c.copy(fiscalCode = it) })
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Field("Via", c.street, { c = c.copy(street = it) }, Modifier.weight(2f))
                    Field("Civico", c.civic, { c = c.copy(civic = it) }, Modifier.weight(1f))
                }
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    Field("CAP", c.cap, { c = c.copy(cap = it) }, Modifier.weight(1f))
                    Field("Città", c.town, { c = c.copy(town = it) }, Modifier.weight(2f))
                    Field("Prov.", c.province, { c = c.copy(province = it) }, Modifier.weight(1f))
                }
                Field("Nazione", c.country, { c = c.copy(country = it) })
                Field("Codice SDI", c.sdiCode, { c = c.copy(sdiCode = it) })
                Field("PEC", c.pec, { c = c.copy(pec = it) })
                Field("Telefono", c.phone, { c = c.copy(phone = it) })
                Field("Email", c.email, { c = c.copy(email = it) })
                Field("Note", c.notes, { c = c.copy(notes = it) })
            }
        },
        confirmButton = {
            TextButton(onClick = { model.saveCustomer(c) { onClose() } }, enabled = c.displayName.isNotBlank()) {
                Text("Salva")
            }
        },
        dismissButton = { TextButton(onClick = onClose) { Text("Annulla") } },
    )
}
