/*
 * Builds the operator documents screen by collecting the view model's document state and feeding
 * it into the slots of OperatorScreen. The selected tab, the Z-confirmation flag and the period
 * label live in saveable state, so they survive recomposition and configuration changes. Tab 0
 * shows the receipt list with period and fiscal report controls in the footer, while the other
 * tabs show a placeholder and the printer status. Each user action goes back to PosViewModel
 * through a callback.
 */
package it.cytelin.pos.ui

import androidx.compose.material3.Button
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun DocumentsScreen(
    model: PosViewModel = viewModel(),
    initialTab: Int = 0
) {
    val documentState by model.documentState.collectAsState()
    // Keyed on initialTab, so a caller passing a different initialTab resets the selection to it;
    // otherwise the user's choice is kept.
    var selectedTab by rememberSaveable(initialTab) { mutableIntStateOf(initialTab) }
    var showZConfirm by rememberSaveable { mutableStateOf(false) }
    // Seeded from the model only on first composition; after that only onRangeSelected changes it,
    // even if documentState.selectedRangeLabel changes.
    var selectedRangeLabel by rememberSaveable { mutableStateOf(documentState.selectedRangeLabel) }
    val documents = documentState.documents
    OperatorScreen(
        title = "Documenti",
        operatorName = documentState.operatorName,
        printerStatus = documentState.printerStatus,
        message = documentState.message,
        onMessageChange = { model.message = it },
        tabs = {
            listOf("Scontrini", "Fatture", "Clienti").forEachIndexed { index, title ->
                Tab(
                    selected = selectedTab == index,
                    onClick = { selectedTab = index },
                    text = { Text(title) }
                )
            }
        },
        footer = {
            DocumentFooterControls(
                selectedTab = selectedTab,
                selectedRangeLabel = selectedRangeLabel,
                onRangeSelected = { label, range ->
                    selectedRangeLabel = label
                    model.setDocRange(range.first, range.second)
                },
                onXReport = { model.fiscalXReport() },
                onDeptReport = { model.fiscalDeptReport() },
                // The Z closure is only run after the confirmation dialog
                onZReport = { showZConfirm = true }
            )
        },
        overlays = {
            if (showZConfirm) {
                // The dialog stays composed while showZConfirm is true; dismissing clears the
                // flag.
                ZReportConfirmDialog(
                    onDismiss = { showZConfirm = false },
                    onConfirm = { model.fiscalZReport() }
                )
            }
        }
    ) {
        if (selectedTab == 0) {
            // Totals are formatted with the default locale, so 12.5 becomes "EUR 12.50", or "EUR
            // 12,50" under an Italian locale.
            DocumentsList(
                documents = documents.map { row ->
                    DocumentListItem(row.id, row.type, row.dateTime, "EUR %.2f".format(row.total))
                },
                selectedDocumentId = documentState.selectedDocumentId,
                onSelect = { model.selectDocument(it) },
                onOpen = { model.repeatDocument(it) }
            )
        } else {
            // Tabs 1 and 2 share this placeholder, and only the title is picked by index.
            PlaceholderPage(
                title = if (selectedTab == 1) "Fatture" else "Clienti",
                text = "Schermata preparata per la prossima fase: archivio fatture e clienti collegato ai documenti fiscali."
            )
        }
    }
}

/**
 * Footer content depends on the tab: the period picker and the X, department and Z report buttons
 * appear only on tab 0; other tabs show the printer status footer.
 */
@Composable
private fun DocumentFooterControls(
    selectedTab: Int,
    selectedRangeLabel: String?,
    onRangeSelected: (String, Pair<Long, Long>) -> Unit,
    onXReport: () -> Unit,
    onDeptReport: () -> Unit,
    onZReport: () -> Unit
) {
    if (selectedTab == 0) {
        // The picker returns a label and a start/end pair. The caller stores the label and
        // forwards the pair to the model.
        SalesPeriodButton(selectedLabel = selectedRangeLabel, onSelected = onRangeSelected)
        Button(onClick = onXReport, enabled = true) { Text("Report X") }
        Button(onClick = onDeptReport, enabled = true) { Text("Report reparti") }
        Button(onClick = onZReport, enabled = true) { Text("Chiusura Z") }
    } else {
        PosPrinterStatusFooter()
    }
}
