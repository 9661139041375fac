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
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// ---------------------------- Schermata ----------------------------

@Composable
fun DocumentsScreen(vm: PosViewModel) {
    val settings by vm.settings.collectAsState()
    val range by vm.docRange.collectAsState()
    var tab by remember { mutableIntStateOf(0) }
    // Starts at "Oggi" and changes only through onRange; onSelect passes its label to
    // vm.setDocPeriod without touching this value.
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
                    onSelect = { label -> vm.setDocPeriod(label) },
                    onRange = { label, r ->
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
