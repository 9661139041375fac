/*
 * Builds the settings tab for network receipt printers, the cash printer choice and the production
 * centers that receive kitchen orders. PrintersTab collects printers, centers, categories and
 * settings from the view model and redraws whenever they change. Clicking a row, or an add button,
 * stores an item in editingPrinter or editingCenter, and a non-null value opens PrinterDialog or
 * CenterDialog. Each dialog edits a local copy, writes it back through the view model on save or
 * delete, and then calls onDone to reset the editing state to null. The cash printer choice goes
 * through the v and set callbacks, while the printer list marks the cash printer from vm.settings,
 * so the two read separate sources.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package it.cytelin.pos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.Center
import it.cytelin.pos.data.K
import it.cytelin.pos.data.NetPrinter

/**
 * Small muted helper text used for the explanations under each section.
 */
@Composable
private fun Note(text: String) =
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

// Scheda impostazioni: stampanti di rete, stampante di cassa e centri di produzione.
@Composable
fun PrintersTab(vm: PosViewModel, v: (String) -> String, set: (String, String) -> Unit) {
    // Each collectAsState subscribes to the view model flow, so saves made in the dialogs redraw
    // the lists below without extra calls.
    val printers by vm.printers.collectAsState()
    val centers by vm.centers.collectAsState()
    val categories by vm.categories.collectAsState()
    val settings by vm.settings.collectAsState()
    // Only one dialog of each kind can be open, and null means closed. Whether the dialog treats
    // the item as new is decided later by whether its id is already in the list.
    var editingPrinter by remember { mutableStateOf<NetPrinter?>(null) }
    var editingCenter by remember { mutableStateOf<Center?>(null) }

    SectionTitle("Stampanti non fiscali")
    Note("Termiche di rete (ESC/POS, di solito porta 9100): cassa, cucina, bar, pizzeria… Si salvano subito.")
    if (printers.isEmpty()) {
        Text("Nessuna stampante: preconti e copie escono dalla stampante fiscale o a video.",
            color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Clicking the row opens the editor for this printer, while "Prova" tests the printer as it is
    // stored.
    printers.forEach { p ->
        Row(Modifier.fillMaxWidth().clickable { editingPrinter = p }.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Column(Modifier.weight(1f)) {
                Text(p.name, fontWeight = FontWeight.Bold)
                // Lists the centers whose printerId equals this printer, so you can see which
                // order tickets it prints.
                val assigned = centers.filter { it.printerId == p.id }
                Text(
                    buildString {
                        // A blank IP shows as "senza IP", so the line reads for example "senza
                        // IP:9100  ·  carta 80 mm".
                        append(p.ip.ifBlank { "senza IP" }); append(":"); append(p.port)
                        append("  ·  carta "); append(p.paperMm); append(" mm")
                        // The also block is part of the if branch, so the names are appended only
                        // when at least one center is assigned, giving for example "  ·  comande:
                        // Cucina, Bar".
                        if (assigned.isNotEmpty()) append("  ·  comande: ").also {
                            append(assigned.joinToString { it.name }) }
                        // This mark reads the settings flow, not v, so it can differ from the chip
                        // selected below.
                        if (settings[K.CASH_PRINTER] == p.id) append("  ·  CASSA")
                    },
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.labelMedium)
            }
            TextButton(onClick = { vm.testPrinter(p) }) { Text("Prova") }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
    // The first printer added gets the name "Cassa". position is the current count, so a new
    // printer takes the next position after the existing ones.
    FilledTonalButton(onClick = {
        editingPrinter = NetPrinter(name = if (printers.isEmpty()) "Cassa" else "", position = printers.size)
    }) { Text("Aggiungi stampante") }

    SectionTitle("Stampante di cassa")
    Note("Dove escono preconti, scontrini non fiscali, copie delle fatture e rapporti.")
    // The value comes from v, which may hold an unsaved choice. Besides printer ids, it can be
    // "fiscal", "screen" or blank.
    val cash = v(K.CASH_PRINTER)
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)) {
        printers.forEach { p ->
            FilterChip(selected = cash == p.id, onClick = { set(K.CASH_PRINTER, p.id) },
                label = { Text(p.name) })
        }
        // The fiscal chip appears only while fiscalOn is set. If "fiscal" is stored and fiscal
        // printing is off, no chip appears selected.
        if (settings.fiscalOn) {
            FilterChip(selected = cash == "fiscal", onClick = { set(K.CASH_PRINTER, "fiscal") },
                label = { Text("Stampante fiscale") })
        }
        FilterChip(selected = cash == "screen", onClick = { set(K.CASH_PRINTER, "screen") },
            label = { Text("Solo a video") })
    }
    // A blank value means nothing has been chosen yet, so the fallback is explained to the user.
    if (cash.isBlank()) {
        Note("Non scelta: si usa la stampante fiscale se attiva, altrimenti l'anteprima a video. " +
                "Premere \"Salva impostazioni\" dopo la scelta.")
    }

    SectionTitle("Centri di produzione (comande)")
    Note("Il tasto Comanda manda a ogni centro le righe nuove delle sue categorie. " +
            "Un singolo prodotto può andare a un centro diverso (Archivi › Prodotti).")
    if (centers.isEmpty()) {
        Text("Nessun centro di produzione.", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
    // Each center is resolved to its printer by id, and its categories are found by centerId.
    centers.forEach { c ->
        val printer = printers.firstOrNull { it.id == c.printerId }
        val cats = categories.filter { it.centerId == c.id }
        Row(Modifier.fillMaxWidth().clickable { editingCenter = c }.padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(c.name, fontWeight = FontWeight.Bold)
                // The target falls back to the center's own ip, then to "nessuna (anteprima)". The
                // text turns red whenever no printer matches, even if an ip is shown.
                val target = printer?.name ?: c.ip.ifBlank { "nessuna (anteprima)" }
                Text(
                    buildString {
                        append("Stampante: "); append(target)
                        // Both ifs test the same condition, so a single copy adds nothing, and
                        // copies = 2 adds "  ·  2 copie".
                        if (c.copies > 1) append("  ·  "); if (c.copies > 1) append(c.copies).also {
                            append(" copie") }
                        append("  ·  ")
                        // Centers with no categories say so explicitly, because they will receive
                        // no orders.
                        append(if (cats.isEmpty()) "nessuna categoria" else cats.joinToString { it.name })
                    },
                    color = if (printer == null) MaterialTheme.colorScheme.error
                            else MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.labelMedium)
            }
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
    // A new center starts with a blank name, which keeps its Salva button disabled until a name is
    // typed.
    FilledTonalButton(onClick = { editingCenter = Center(name = "") }) { Text("Aggiungi centro") }

    // onDone resets the state to null, which removes the dialog on the next recomposition.
    editingPrinter?.let { p ->
        PrinterDialog(vm, p, isNew = printers.none { it.id == p.id }, onDone = { editingPrinter = null })
    }
    editingCenter?.let { c ->
        CenterDialog(vm, c, isNew = centers.none { it.id == c.id }, onDone = { editingCenter = null })
    }
}

@Composable
private fun PrinterDialog(model: PosViewModel, src: NetPrinter, isNew: Boolean, onDone: () -> Unit) {
    // Keying remember on src.id resets the local copy when a different printer is opened, but
    // keeps the edits while the same one stays open.
    var printer by remember(src.id) { mutableStateOf(src) }
    // The port is held as text so the field can be empty while the user types.
    var port by remember(src.id) { mutableStateOf(src.port.toString()) }
    var confirmDelete by remember { mutableStateOf(false) }
    // Porta non numerica o vuota: si usa la 9100.
    val current = printer.copy(port = port.toIntOrNull() ?: 9100)
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.9f).widthIn(max = 520.dp), shape = RoundedCornerShape(18.dp)) {
            Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (isNew) "Nuova stampante" else "Stampante",
                    style = MaterialTheme.typography.titleLarge)
                Field("Nome (es. Cassa, Cucina, Bar)", printer.name, { printer = printer.copy(name = it) })
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Trimming on every change stops spaces from being entered around the address.
                    Field("Indirizzo IP", printer.ip, { printer = printer.copy(ip = it.trim()) },
                        Modifier.weight(2f), keyboardType = KeyboardType.Uri)
                    // Non-digits are dropped as they are typed, so "91a00" becomes "9100".
                    Field("Porta", port, { port = it.filter(Char::isDigit) }, Modifier.weight(1f),
                        keyboardType = KeyboardType.Number)
                }
                Text("Carta")
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Only 80 and 58 mm can be chosen. Any other stored width shows with neither
                    // chip selected until one is picked.
                    FilterChip(selected = printer.paperMm == 80, onClick = { printer = printer.copy(paperMm = 80) },
                        label = { Text("80 mm (46 car.)") })
                    FilterChip(selected = printer.paperMm == 58, onClick = { printer = printer.copy(paperMm = 58) },
                        label = { Text("58 mm (32 car.)") })
                }
                // Prints with the unsaved values in current, so a setting can be checked before it
                // is stored.
                OutlinedButton(onClick = { model.testPrinter(current) }) { Text("Prova di stampa") }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Deletion is offered only for printers already in the list.
                    if (!isNew) TextButton(onClick = { confirmDelete = true }) { Text("Elimina") }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onDone) { Text("Annulla") }
                    // Saves current and then closes. The name is not trimmed here, but a name made
                    // only of spaces keeps the button disabled.
                    Button(onClick = { model.savePrinter(current); onDone() },
                        enabled = printer.name.isNotBlank()) { Text("Salva") }
                }
            }
        }
    }
    // The confirmation deletes src, the stored printer, not the edited copy. onDone then closes
    // the editor as well.
    if (confirmDelete) {
        ConfirmDialog(
            "Elimina stampante",
            "Eliminare ${src.name}? I centri che la usano resteranno senza stampante.",
            "Elimina",
            onDismiss = { confirmDelete = false },
            onConfirm = { model.deletePrinter(src); onDone() })
    }
}

@Composable
private fun CenterDialog(model: PosViewModel, src: Center, isNew: Boolean, onDone: () -> Unit) {
    // Keyed on src.id like the printer dialog, so switching centers discards the edits made so
    // far.
    var center by remember(src.id) { mutableStateOf(src) }
    val printers by model.printers.collectAsState()
    val categories by model.categories.collectAsState()
    val allCenters by model.centers.collectAsState()
    // Categorie già assegnate a questo centro, spuntate all'apertura; si salva tutto insieme.
    val selected = remember(src.id) {
        // The map is built once from the categories loaded when the dialog opens. Later category
        // changes do not update the checks. Unchecking stores false instead of removing the key.
        mutableStateMapOf<String, Boolean>().also { m ->
            categories.filter { it.centerId == src.id }.forEach { m[it.id] = true }
        }
    }
    var confirmDelete by remember { mutableStateOf(false) }
    Dialog(onDismissRequest = onDone, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(Modifier.fillMaxWidth(0.94f).widthIn(max = 620.dp), shape = RoundedCornerShape(18.dp)) {
            Column(Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(if (isNew) "Nuovo centro di produzione" else "Centro di produzione",
                    style = MaterialTheme.typography.titleLarge)
                Field("Nome (es. Cucina, Bar, Pizzeria)", center.name, { center = center.copy(name = it) })

                Text("Stampante delle comande")
                if (printers.isEmpty()) {
                    Note("Prima aggiungere una stampante nell'elenco qui sopra.")
                }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    printers.forEach { p ->
                        FilterChip(selected = center.printerId == p.id,
                            onClick = { center = center.copy(printerId = p.id) },
                            label = { Text(p.name) })
                    }
                    // Choosing preview clears both printerId and ip, so the list row then shows
                    // "nessuna (anteprima)".
                    FilterChip(selected = center.printerId == null,
                        onClick = { center = center.copy(printerId = null, ip = "") },
                        label = { Text("Solo a video (anteprima)") })
                }

                Text("Copie per comanda")
                // Only 1 to 3 copies can be chosen. A stored count outside that range shows with
                // no chip selected.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    (1..3).forEach { n ->
                        FilterChip(selected = center.copies == n, onClick = { center = center.copy(copies = n) },
                            label = { Text("$n") })
                    }
                }

                Text("Categorie che vanno a questo centro")
                Note("Una categoria va a un solo centro: sceglierla qui la toglie dal centro precedente.")
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    // A category owned by another center shows that center's name in brackets. If
                    // the owning id matches no known center, no suffix is shown.
                    categories.forEach { cat ->
                        val otherCenter = cat.centerId?.takeIf { it != center.id }
                            ?.let { id -> allCenters.find { it.id == id }?.name }
                        FilterChip(
                            selected = selected[cat.id] == true,
                            onClick = { selected[cat.id] = !(selected[cat.id] == true) },
                            label = { Text(cat.name + if (otherCenter != null) " ($otherCenter)" else "") })
                    }
                }
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (!isNew) {
                        TextButton(onClick = { confirmDelete = true }) {
                            Text("Elimina", color = MaterialTheme.colorScheme.error)
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    TextButton(onClick = onDone) { Text("Annulla") }
                    // Sends the trimmed name together with only the category ids still checked,
                    // then closes.
                    Button(
                        onClick = {
                            model.saveCenterWithCategories(
                                center.copy(name = center.name.trim()),
                                selected.filterValues { it }.keys)
                            onDone()
                        },
                        enabled = center.name.isNotBlank()) { Text("Salva") }
                }
            }
        }
    }
    // Uses src, so any unsaved edits in the dialog are ignored when deleting.
    if (confirmDelete) {
        ConfirmDialog(
            "Elimina centro",
            "Eliminare il centro ${src.name}? Le sue categorie non manderanno più comande " +
                    "finché non saranno assegnate a un altro centro.",
            "Elimina",
            onDismiss = { confirmDelete = false },
            onConfirm = {
                // Prima si liberano le categorie del centro, poi lo si elimina.
                model.saveCenterWithCategories(src, emptySet()); model.deleteCenter(src); onDone()
            })
    }
}
