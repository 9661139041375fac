/*
 * Renders the receipts tab by filtering the model's documents with a free-text query, then showing
 * a summary line, a scrollable list and any open detail dialog. The query is matched locally
 * against number, label, note and amount, plus a set of receipt ids the model returns after a
 * pause in typing. A query that parses as an eight-character courtesy code with no matching listed
 * number also adds a button to open that receipt.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.cytelin.pos.core.CourtesyCode
import it.cytelin.pos.core.toEuro
import kotlinx.coroutines.delay

@Composable
private fun ReceiptsTab(model: PosViewModel) {
    // model.start() runs each time the tab enters composition, and nothing is undone when it
    // leaves.
    DisposableEffect(Unit) { model.start(); onDispose { } }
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
            Text(periodLabel + "  ·  " + active.size + " validi  ·  € " + toEuro(total) +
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
    model.docDetail?.let { DocumentDialog(model, it) { model.closeDocDetail() } }
    model.invoiceDetail?.let { InvoiceDetailDialog(model, it) { model.closeInvoiceDetail() } }
}
