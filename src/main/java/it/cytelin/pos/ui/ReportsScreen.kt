/*
 * Shows the sales totals for a chosen period, behind a password gate when the settings ask for
 * one, and lets the user print them, export them as CSV or delete all receipts. ReportsContent
 * keeps the selected period and its range as local state. Changing the range starts vm.loadReport
 * again. The screen then draws vm.report through the section and vatSection helpers, which add
 * list items to the LazyColumn. CSV export goes through the system file-creation picker and writes
 * whatever vm.reportCsv returns.
 */
package it.cytelin.pos.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.cytelin.pos.core.VatRow
import it.cytelin.pos.core.formatQty
import it.cytelin.pos.core.formatRate
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.NameTotal

/** Schermata degli incassi, protetta da password se le impostazioni lo richiedono. */
@Composable
fun ReportsScreen(vm: PosViewModel) {
    // Read as state, so changing lockReports redraws the gate.
    val settings by vm.settings.collectAsState()
    PasswordGate(vm, "Incassi", "vedere gli incassi", settings.lockReports) {
        ReportsContent(vm)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReportsContent(vm: PosViewModel) {
    val cs = MaterialTheme.colorScheme
    val ctx = LocalContext.current
    // The period label and its range are kept apart but both start from "Oggi", so the highlighted
    // chip and the first loaded report agree.
    var period by remember { mutableStateOf("Oggi") }
    var range by remember { mutableStateOf(rangeFor("Oggi")) }
    // When true, the confirmation dialog at the end of this function is shown.
    var confirmClear by remember { mutableStateOf(false) }

    // Ricarica il report ogni volta che cambia l'intervallo selezionato.
    LaunchedEffect(range) { vm.loadReport(range.first, range.second) }

    // The picker hands back a null uri when the user cancels, and then nothing is written and no
    // message appears.
    val csvLanchher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.CreateDocument("text/csv")
    ) { uri ->
        if (uri != null) {
            // Opening or writing the stream inside runCatching turns any exception into the error
            // message instead of a crash.
            runCatching {
                ctx.contentResolver.openOutputStream(uri)?.use { out ->
                    // BOM UTF-8 per l'apertura corretta del CSV nei fogli di calcolo.
                    out.write(("\uFEFF" + vm.reportCsv()).toByteArray(Charsets.UTF_8))
                }
            }.onSuccess {
                vm.message = "File degli incassi salvato"
            }.onFailure {
                vm.message = "Impossibile scrivere il file: scegliere un altro percorso"
            }
        }
    }
    // While the report is null, only the title and the period chips are drawn.
    val report = vm.report

    LazyColumn(
        Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        item {
            Text("Incassi", style = MaterialTheme.typography.titleLarge)
            // The second callback receives the new period and its range and sets both at once. The
            // new range then restarts the LaunchedEffect above.
            PeriodChips(period, { vm.message = it }, { p, r -> period = p; range = r })
        }

        if (report != null) {
            item {
                Surface(
                    color = cs.primaryContainer,
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        Text("Periodo: ${vm.periodLabel(report.t0, report.t1)}")
                        Text(
                            "€ ${report.summary.total.toEuro()}",
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold
                        )
                        // The discount suffix is added only when the discount is not zero. For
                        // example, 12 receipts with no discount read just "12 scontrini".
                        Text(
                            "${report.summary.count} scontrini" +
                                if (report.summary.discount != 0L)
                                    "  ·  sconti sul totale € ${report.summary.discount.toEuro()}"
                                else ""
                        )
                    }
                }
            }
            item {
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = { vm.printReport() }) { Text("Stampa") }
                    // "incassi.csv" is only the name the picker suggests, and the user can change
                    // it there.
                    OutlinedButton(onClick = { csvLanchher.launch("incassi.csv") }) {
                        Text("Salva CSV")
                    }
                    // This only raises the flag, and nothing is deleted until the dialog is
                    // confirmed.
                    OutlinedButton(onClick = { confirmClear = true }) {
                        Text("Azzera incassi", color = cs.error)
                    }
                }
            }

            // The sections below are still called, but each adds items only when its list is not
            // empty.
            if (report.summary.count == 0) {
                item {
                    Text(
                        "Nessun incasso nel periodo selezionato.",
                        color = cs.onSurfaceVariant,
                        modifier = Modifier.padding(vertical = 16.dp)
                    )
                }
            }

            // Payment and fiscal-department rows show amounts only. The category and product
            // sections further down also show a quantity prefix.
            section("Per metodo di pagamento", report.byPayment, qty = false)
            section("Per reparto fiscale", report.byFiscalDept, qty = false)

            vatSection(report.vat)

            section("Per categoria", report.byCategory, qty = true)
            section("Per prodotto", report.byProduct, qty = true)
        }
    }

    // The lambda after the confirm label handles dismissal and lowers the flag. The trailing
    // lambda runs vm.clearReceipts.
    if (confirmClear) ConfirmDialog(
        "Azzera incassi",
        "Eliminare TUTTI gli scontrini registrati, anche dalla pagina Documenti? " +
            "L'operazione non si può annullare: esportare prima il CSV se serve conservarli.",
        "Azzera", { confirmClear = false }
    ) { vm.clearReceipts() }
}

/** Righe nome/totale con una barra proporzionale al totale più alto della sezione. */
private fun LazyListScope.section(title: String, rows: List<NameTotal>, qty: Boolean) {
    // An empty list adds nothing, not even its title.
    if (rows.isEmpty()) return
    // Setting a floor of 1 keeps the division below from ever being by zero. If every total is 0,
    // max becomes 1 and every bar gets the minimum width.
    val max = rows.maxOf { it.total }.coerceAtLeast(1L)
    item { SectionTitle(title) }
    items(rows) { row ->
        Column(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    (if (qty) "${formatQty(row.qty)} × " else "") + row.name,
                    modifier = Modifier.weight(1f),
                    maxLines = 1
                )
                Text(
                    "€ ${row.total.toEuro()}",
                    fontWeight = FontWeight.Bold
                )
            }
            Box(
                Modifier
                    .padding(top = 3.dp)
                    .fillMaxWidth((row.total.toFloat() / max).coerceIn(0.01f, 1f))
                    .height(5.dp)
                    .background(
                        MaterialTheme.colorScheme.primary,
                        RoundedCornerShape(3.dp)
                    )
            )
        }
    }
}

/** Riepilogo IVA per aliquota: lordo, imponibile e imposta. */
private fun LazyListScope.vatSection(rows: List<VatRow>) {
    // Without rows, neither the "Quadro IVA" title nor the legend is added.
    if (rows.isEmpty()) return
    item { SectionTitle("Quadro IVA") }
    item {
        // The legend gives the column order used by every row below: gross, then net, then tax,
        // after the rate.
        Text(
            "Importi in euro: lordo / imponibile / IVA.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
    // Four columns with equal weight keep the rate and the three amounts aligned from row to row.
    // The amounts are right-aligned and the tax is shown in bold.
    items(rows) { row ->
        Row(Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
            Text(formatRate(row.rate), modifier = Modifier.weight(1f))
            Text(
                row.gross.toEuro(),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End
            )
            Text(
                row.net.toEuro(),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End
            )
            Text(
                row.vat.toEuro(),
                modifier = Modifier.weight(1f),
                textAlign = TextAlign.End,
                fontWeight = FontWeight.Bold
            )
        }
    }
}
