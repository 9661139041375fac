/*
 * Draws the table map and the takeaway list for the point of sale, both driven by state flows
 * collected from PosViewModel and recomputed on every recomposition. TablesScreen joins tables,
 * rooms, open orders and order lines into per-table colours and totals, and hands taps back to the
 * view model before calling onOpen to move to the bill. RoomsDialog is a two-level dialog: a room
 * list, and an editor that opens whenever its editing state is non-null. TakeawayScreen lists open
 * TAKEAWAY orders and creates new ones through a dialog. All dialogs are driven by local
 * remembered flags, so closing one means resetting its flag.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cytelin.pos.data.DiningRoom
import it.cytelin.pos.data.DiningTable
import it.cytelin.pos.data.Order
import it.cytelin.pos.data.OrderStatus
import it.cytelin.pos.data.OrderType

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun TablesScreen(vm: PosViewModel, onOpen: () -> Unit) {
    val tables by vm.tables.collectAsState()
    val rooms by vm.rooms.collectAsState()
    val orders by vm.orders.collectAsState()
    val allLines by vm.allLines.collectAsState()
    var renamingTable by remember { mutableStateOf<DiningTable?>(null) }
    var showFreeAll by remember { mutableStateOf(false) }
    var showRooms by remember { mutableStateOf(false) }

    // A stale or unknown selectedRoomId falls back to the first room, and room is null only when
    // there are no rooms.
    val room = rooms.firstOrNull { it.id == vm.selectedRoomId } ?: rooms.firstOrNull()
    // Tavoli della sala; quelli senza sala compaiono nella prima.
    val visibleTables = tables.filter { t ->
        room == null || t.roomId == room.id || (t.roomId == null && room == rooms.firstOrNull())
    }
    // Only orders bound to a table are indexed; if two orders share a tableId, the later one in
    // the list wins.
    val openByTable = orders.filter { it.tableId != null }.associateBy { it.tableId }
    val linesByOrder = allLines.groupBy { it.orderId }
    // Orders with no lines get no entry here, so lookups below fall back to 0 or to null.
    val totalsByOrder = linesByOrder.mapValues { (_, ls) -> ls.sumOf { it.total() } }
    // Read once here and used both for the legend and for the cell colour rule.
    val coursesOn = vm.settings.value.coursesOn
    // Dimensioni delle celle della mappa tavoli: larghezza minima, altezza,
    // testo del numero e testo dei dettagli.
    val tableSize = vm.settings.collectAsState().value.tableSize
    // The four values are destructured in order: min cell width dp, cell height dp, number sp,
    // detail sp. For example "l" gives 150, 112, 18 and 15, and any value other than "s" or "l"
    // uses the medium set.
    val (cellMinDp, cellHeightDp, numberSp, detailSp) = when (tableSize) {
        "s" -> listOf(92, 68, 13, 11)
        "l" -> listOf(150, 112, 18, 15)
        else -> listOf(116, 88, 15, 13)
    }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Sale", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            TextButton(onClick = { showRooms = true }) { Text("Gestisci sale") }
            // Only raises a flag; the confirmation dialog at the bottom does the work.
            TextButton(onClick = { showFreeAll = true }) { Text("Libera tutti") }
        }

        if (rooms.isEmpty()) {
            Text(
                "Nessuna sala: creala con \"Gestisci sale\" (o nel front office del portale). " +
                    "Banco e asporto funzionano anche senza.",
                Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // Tabs appear only with two or more rooms; with a single room it is shown without a
        // selector.
        if (rooms.size > 1) {
            // indexOf returns -1 when room is absent, and coerceAtLeast keeps the index valid at
            // 0.
            ScrollableTabRow(selectedTabIndex = rooms.indexOf(room).coerceAtLeast(0), edgePadding = 8.dp) {
                rooms.forEach { r ->
                    val occupied = tables.count { it.roomId == r.id &&
                        openByTable[it.id]?.let { o -> totalsByOrder[o.id] } != null }
                    Tab(
                        selected = r.id == room?.id,
                        onClick = { vm.selectedRoomId = r.id },
                        text = { Text(r.name + if (occupied > 0) " ($occupied)" else "", maxLines = 1) },
                    )
                }
            }
        }

        // Legenda stati tavolo.
        FlowRow(
            Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Legend(PosColors.free, "Libero")
            Legend(PosColors.busy, "Occupato")
            Legend(PosColors.pending, "Comanda da inviare")
            // The courses entry is shown only when courses are on, matching the colour rule inside
            // the grid.
            if (coursesOn) Legend(PosColors.coursesDone, "Portate chiamate")
            Legend(PosColors.preconto, "Preconto")
        }
        Text(
            "Tocco: apre il conto · Tocco lungo: cambia nome",
            Modifier.padding(horizontal = 16.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )

        LazyVerticalGrid(
            // Celle adattive: la larghezza minima segue la dimensione tavoli impostata.
            columns = GridCells.Adaptive(cellMinDp.dp),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            modifier = Modifier.weight(1f),
        ) {
            // Keying by table id keeps each cell's identity stable when the list changes.
            items(visibleTables, key = { it.id }) { t ->
                val order = openByTable[t.id]
                val linesOf = order?.let { linesByOrder[it.id] }.orEmpty()
                // Colore del tavolo secondo la legenda.
                val stateColor = when {
                    order == null -> PosColors.free
                    order.status == OrderStatus.PRECONTO -> PosColors.preconto
                    linesOf.any { !it.sentToKitchen } -> PosColors.pending
                    coursesOn && vm.courseProgress(order).done > 0 -> PosColors.coursesDone
                    else -> PosColors.busy
                }
                OfficeCard(
                    onTap = { vm.selectTable(t.id); onOpen() },
                    onLongTap = { renamingTable = t },
                    modifier = Modifier.height(cellHeightDp.dp),
                ) {
                    Column(Modifier.fillMaxSize().background(stateColor).padding(6.dp)) {
                        Text(t.name, fontWeight = FontWeight.Bold, fontSize = numberSp.sp,
                            maxLines = 1, overflow = TextOverflow.Ellipsis)
                        if (order != null) {
                            // Shown only for tables with an open order, and an order without lines
                            // shows zero.
                            Text(euros(totalsByOrder[order.id] ?: 0L),
                                fontWeight = FontWeight.SemiBold, fontSize = detailSp.sp, maxLines = 1)
                        }
                    }
                }
            }
        }
    }

    // The rename prompt stays composed for as long as renamingTable is non-null.
    renamingTable?.let { t ->
        PromptDialog("Nome del tavolo", "Nome", t.name,
            onDismiss = { renamingTable = null },
            onConfirm = { n -> vm.renameTable(t, n) })
    }
    if (showFreeAll) {
        ConfirmDialog("Libera tutti i tavoli", "Annullare TUTTI i conti aperti ai tavoli di tutte le sale?",
            "Libera tutti",
            onDismiss = { showFreeAll = false },
            onConfirm = { vm.cancelAll(OrderType.TABLE) })
    }
    if (showRooms) {
        RoomsDialog(vm, rooms) { showRooms = false }
    }
}

// Voce della legenda: pallino colorato e testo.
@Composable
private fun Legend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // The dot is a 12dp circle filled with the state colour used by the table cells.
        Box(Modifier.size(12.dp).clip(CircleShape).background(color))
        Text(label, style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
private fun RoomsDialog(model: PosViewModel, rooms: List<DiningRoom>, onDismiss: () -> Unit) {
    // Holds the room being edited or created; null means only the list dialog is shown.
    var editing by remember { mutableStateOf<DiningRoom?>(null) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Gestisci sale") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                rooms.forEach { r ->
                    // Tocco sulla riga: modifica nome, numero di tavoli e primo numero della sala.
                    Row(
                        Modifier.fillMaxWidth().clickable { editing = r }.padding(vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(r.name, Modifier.weight(1f), fontWeight = FontWeight.Bold)
                        Text("tavoli ${r.firstNumber}–${r.lastNumber}",
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                    HorizontalDivider()
                }
                // A new room gets a default of 10 tables, a sort position after the existing
                // rooms, and a first number suggested by the view model.
                TextButton(onClick = { editing = DiningRoom(
                    name = "", position = rooms.size,
                    tableCount = 10, firstNumber = model.nextFirstNumber()) }) { Text("Aggiungi sala") }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Chiudi") } },
    )
    editing?.let { r ->
        var name by remember(r.id) { mutableStateOf(r.name) }
        var count by remember(r.id) { mutableStateOf(r.tableCount.toString()) }
        var first by remember(r.id) { mutableStateOf(r.firstNumber.toString()) }
        var confirmDelete by remember(r.id) { mutableStateOf(false) }
        // A room counts as new when its id is not among the listed rooms, which hides the delete
        // button and changes the title.
        val isNew = rooms.none { it.id == r.id }
        AlertDialog(
            onDismissRequest = { editing = null },
            confirmButton = {
                TextButton(onClick = {
                    val saved = r.copy(
                        name = name.trim(),
                        tableCount = count.toIntOrNull() ?: 0,
                        firstNumber = first.toIntOrNull() ?: 0,
                    )
                    if (model.saveRoom(saved)) editing = null
                }) { Text("Salva") }
            },
            dismissButton = { TextButton(onClick = { editing = null }) { Text("Annulla") } },
            title = {
                Text(if (isNew) "Nuova sala" else "Sala ${r.name}")
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field("Nome (es. Sala interna, Dehors)", name, { name = it })
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top) {
                        Field("Numero di tavoli", count, { count = it },
                            keyboardType = KeyboardType.Number, modifier = Modifier.weight(1f))
                        Field("Dal tavolo n.", first, { first = it },
                            keyboardType = KeyboardType.Number, modifier = Modifier.weight(1f))
                    }
                    Text("I numeri dei tavoli non devono sovrapporsi a quelli " +
                        "delle altre sale. Riducendo i tavoli, quelli con un conto " +
                        "aperto restano finché non vengono chiusi.",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall)
                    if (!isNew) TextButton(onClick = { confirmDelete = true }) { Text("Elimina sala") }
                }
            },
        )
        // A second confirmation sits on top of the editor before a room is deleted.
        if (confirmDelete) {
            ConfirmDialog(
                "Elimina sala", "Eliminare la sala ${r.name} e i suoi tavoli?",
                "Elimina", onDismiss = { confirmDelete = false },
                onConfirm = { model.deleteRoom(r); editing = null })
        }
    }
}

// ---------- Asporto ----------

@Composable
fun TakeawayScreen(vm: PosViewModel, onOpen: () -> Unit) {
    val orders by vm.orders.collectAsState()
    val allLines by vm.allLines.collectAsState()
    var showNew by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf<Order?>(null) }
    // Only TAKEAWAY orders are listed; table orders from the same flow are ignored.
    val list = orders.filter { it.type == OrderType.TAKEAWAY }
    // Totals are computed per order here, independently of TablesScreen.
    val totals = allLines.groupBy { it.orderId }.mapValues { (_, ls) -> ls.sumOf { it.total() } }

    Column(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("Asporto", Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            Button(onClick = { showNew = true }) { Text("Nuovo asporto") }
        }
        // The hint replaces nothing; it sits above the empty list, which still takes the remaining
        // height.
        if (list.isEmpty()) EmptyHint("Nessun ordine da asporto aperto.")
        LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.weight(1f)) {
            items(list, key = { it.id }) { o ->
                OfficeCard(onTap = { vm.selectOrder(o); onOpen() }, onLongTap = { deleting = o }) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // Each detail line is shown only when its field is non-blank, so an
                            // order with no details shows just the total.
                            if (o.customerName.isNotBlank()) Text(o.customerName, fontWeight = FontWeight.SemiBold)
                            if (o.pickupTime.isNotBlank()) Text("Ritiro ${o.pickupTime}", color = MaterialTheme.colorScheme.primary)
                            if (o.customerAddress.isNotBlank()) Text(o.customerAddress, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 2)
                        }
                        Text(euros(totals[o.id] ?: 0L), fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }

    if (showNew) {
        // Because these fields are remembered inside the if, they are discarded when the dialog
        // closes and start empty each time it opens.
        var customer by remember { mutableStateOf("") }
        var phone by remember { mutableStateOf("") }
        var address by remember { mutableStateOf("") }
        var time by remember { mutableStateOf("") }
        AlertDialog(
            onDismissRequest = { showNew = false },
            confirmButton = { TextButton(onClick = { vm.newTakeaway(customer, address, phone, time); showNew = false; onOpen() }) { Text("Crea") } },
            dismissButton = { TextButton(onClick = { showNew = false }) { Text("Annulla") } },
            title = { Text("Nuovo asporto") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Field("Cliente", customer, { customer = it })
                    Field("Telefono", phone, { phone = it }, keyboardType = KeyboardType.Phone)
                    Field("Indirizzo (per consegna)", address, { address = it })
                    Field("Ora di ritiro (es. 20:30)", time, { time = it })
                }
            },
        )
    }
    deleting?.let { o ->
        ConfirmDialog("Annulla ordine", "Annullare l'asporto di ${o.customerName.ifBlank { "questo cliente" }}?",
            "Annulla ordine", onDismiss = { deleting = null }, onConfirm = { vm.cancelOrder(o) })
    }
}
