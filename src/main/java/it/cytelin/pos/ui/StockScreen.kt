/*
 * Entry point of the stock screen: it collects the settings state and wraps StockContent in
 * PasswordGate, keyed on settings.lockStock, beside code-to-label maps and two number/text
 * helpers.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import it.cytelin.pos.cloud.StockCat
import it.cytelin.pos.cloud.StockLogRow
import it.cytelin.pos.cloud.StockProd
import it.cytelin.pos.core.StockColor
import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.core.StockView
import it.cytelin.pos.core.formatQty
import it.cytelin.pos.data.Settings
import it.cytelin.pos.data.StockMoveOut
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Italian labels for stock-movement reason codes; a code not listed gives null from the map.
 */
private val REASON_LABELS =
    mapOf(
        "SALE" to "Vendita",
        "RETURN" to "Reso",
        "SALE_VOID" to "Storno vendita",
        "LOAD" to "Carico",
        "UNLOAD" to "Scarico",
        "TRANSFER_OUT" to "Trasferimento in uscita",
        "TRANSFER_IN" to "Trasferimento in entrata",
        "ADJUST" to "Inventario",
        "INITIAL" to "Giacenza iniziale",
    )

private val SOURCE_LABELS =
    mapOf(
        "pos" to "vendite in cassa",
        "device" to "cassa",
        "frontoffice" to "front office",
        "api" to "programma esterno",
    )


/**
 * Accepts a comma as decimal separator, so " 1,5 " gives 1.5; non-numeric text gives null instead
 * of throwing.
 */
private fun parseNum(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()
/**
 * Null maps to an empty string, so a missing quantity shows as blank.
 */
private fun numText(d: Double?): String = d?.let { formatQty(it) } ?: ""

// ── Magazzino ─────────────────────────────────────────────────────────────

@Composable
fun StockScreen(vm: PosViewModel) {
    // Collected as Compose state, so changing lockStock recomposes the screen and re-evaluates the
    // gate.
    val settings by vm.settings.collectAsState()
    // The stock content is shown only after the password gate, if the lock is enabled in settings.
    PasswordGate(
        vm, "Magazzino", "gestire il magazzino",
        settings.lockStock,
    ) { StockContent(vm) }
}

/*
 * Builds the point-of-sale stock screen: it asks the view model to load the stock overview, then
 * shows a header with the busy and error state, and below it either a hint or the stock tools.
 * Those tools are a pending-movements card, category and filter chips, and a filtered product
 * list. The overview is read from vm.stockOverview, while badges and outgoing moves come from
 * flows collected as Compose state. Filters and dialog selections live in remembered local state.
 * Tapping a row or Modifica sets a selection that opens a dialog placed after the Column, and the
 * dialog's dismiss callback clears it. StockDot turns a StockInfo colour into the small round
 * marker used in each row.
 */


/**
 * Renders the whole screen from one PosViewModel. Its filters and open dialogs are remembered
 * locally, so they reset whenever this composable leaves composition.
 */
@Composable
private fun StockContent(vm: PosViewModel) {
    // Keyed on Unit, so loadStock runs once each time the screen enters composition, not on every
    // recomposition; after that, Aggiorna is the only reload path shown here.
    LaunchedEffect(Unit) { vm.loadStock() }
    // This snapshot drives the list, but the product dialog below re-reads vm.stockOverview so it
    // can pick up a newer copy.
    val overview = vm.stockOverview
    val badges by vm.stockBadges.collectAsState()
    val movesOut by vm.stockMovesOut.collectAsState()
    // Null means the Tutte chip; otherwise it holds a category id that products are matched
    // against.
    var selectedCategory by remember { mutableStateOf<String?>(null) }
    var search by remember { mutableStateOf("") }
    var onlyAlerts by remember { mutableStateOf(false) }
    var onlyManaged by remember { mutableStateOf(false) }
    var selectedProduct by remember { mutableStateOf<StockProd?>(null) }
    var editCategory by remember { mutableStateOf<StockCat?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // Used only by the Sotto scorta filter. A product with no badge entry yields null, and the
        // filter treats null as not in alert.
        fun info(prod: StockProd): StockInfo? = badges[prod.id]

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text("Magazzino", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge)
            // The spinner and the disabled Aggiorna button both follow stockBusy, so a second load
            // cannot be started from this header while one is running.
            if (vm.stockBusy) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
            }
            OutlinedButton(onClick = { vm.loadStock() }, enabled = !vm.stockBusy) { Text("Aggiorna") }
        }

        // The error is shown above every branch below, so a previously loaded overview can still
        // be listed together with the error text.
        vm.stockError?.let {
            Text(
                "$it. Senza rete si possono comunque registrare carichi e scarichi: partono al primo collegamento.",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall
            )
        }

        when {
            // When there is no overview and a load is running, only the header spinner appears;
            // the hint waits until the load has finished.
            overview == null -> {
                if (!vm.stockBusy) EmptyHint("Magazzino non letto dal portale: serve la rete (tocca Aggiorna).")
            }
            !overview.enabled -> {
                EmptyHint("Il magazzino non \u00e8 attivo per questo locale: si attiva dall'assistenza (portale Nimbo).")
            }
            else -> {
                // Movements not yet sent to the portal
                val pending = movesOut.filter { it.sentAt == null }
                // A move counts as pending while sentAt is null. The card appears only when at
                // least one pending move exists, which keeps pending.first() below from throwing.
                if (pending.isNotEmpty()) {
                    // Products missing from this map show as blank in the summary line and as
                    // their raw productId in the expanded list.
                    val productNames = overview.products.associate { it.id to it.name }
                    Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                        Column(
                            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(4.dp)
                        ) {
                            // Remembered inside the card, so it returns to collapsed once the card
                            // leaves composition, for example when no pending moves remain.
                            var expanded by remember { mutableStateOf(false) }
                            // Adds qty across all pending moves whatever their product. For
                            // example, moves of 2 and 3 give " · qtà " followed by formatQty(5).
                            val qtyPart = pending.sumOf { it.qty }.let { " \u00b7 qt\u00e0 " + formatQty(it) }
                            // The product name is appended only when there is exactly one pending
                            // move and its name is known. With several moves, this value does not
                            // reach the text.
                            val first = pending.first().productId
                            val nameOrBlank = productNames[first] ?: ""
                            val arrow = if (expanded) " \u25b2" else " \u25bc"
                            OutlinedButton(onClick = { expanded = !expanded }, modifier = Modifier.fillMaxWidth()) {
                                Text(
                                    "Movimenti da recuperare: " + pending.size + qtyPart +
                                        (if (pending.size == 1 && nameOrBlank.isNotEmpty()) " \u00b7 $nameOrBlank" else "") + arrow,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                            // The Riprova and Scarta buttons call the view model with no
                            // arguments, so they are not tied to any single line listed above.
                            if (expanded) {
                                for (move in pending) {
                                    Text("  \u2022 " + (productNames[move.productId] ?: move.productId) + " \u00b7 " + formatQty(move.qty))
                                }
                                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                                    OutlinedButton(onClick = { vm.retryPendingMoves() }) { Text("Riprova") }
                                    OutlinedButton(onClick = { vm.discardPendingMoves() }) { Text("Scarta") }
                                }
                            }
                        }
                    }
                }

                // The row scrolls horizontally, so a long category list stays on one line instead
                // of being squeezed.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    FilterChip(
                        selected = selectedCategory == null,
                        onClick = { selectedCategory = null },
                        label = { Text("Tutte") }
                    )
                    for (cat in overview.categories) {
                        FilterChip(
                            selected = selectedCategory == cat.id,
                            onClick = { selectedCategory = if (selectedCategory == cat.id) null else cat.id },
                            label = { Text(cat.name) }
                        )
                    }
                }

                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Field("Cerca", search, { search = it }, Modifier.weight(1f))
                    FilterChip(
                        selected = onlyManaged,
                        onClick = { onlyManaged = !onlyManaged },
                        label = { Text("Solo a magazzino") }
                    )
                    FilterChip(
                        selected = onlyAlerts,
                        onClick = { onlyAlerts = !onlyAlerts },
                        label = { Text("Sotto scorta") }
                    )
                }

                // Shown only while the selected id matches a category in the current overview.
                // After a reload that drops that category, the row is hidden even though
                // selectedCategory keeps its value.
                overview.categories.firstOrNull { it.id == selectedCategory }?.let { cat ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Categoria " + cat.name + ": " +
                                (if (cat.manageStock) "a magazzino" else "non a magazzino") +
                                (cat.minLevel?.let { " \u00b7 scorta minima " + formatQty(it) } ?: ""),
                            modifier = Modifier.weight(1f)
                        )
                        // Captures this category object for the dialog; unlike the product dialog,
                        // it is not refreshed later from a reloaded overview.
                        OutlinedButton(onClick = { editCategory = cat }) { Text("Modifica") }
                    }
                }

                // A product must pass every active check: category, search, managed-only and
                // alerts-only. Search trims the text, then matches either a case-insensitive
                // substring of the name or exact equality with the code as a string. So "12"
                // matches code 12 but not code 123, while it also matches a name such as "Pizza
                // 12".
                val visibleProducts = overview.products.filter { prod ->
                    if (selectedCategory != null && prod.categoryId != selectedCategory) return@filter false
                    if (search.isNotBlank() &&
                        !prod.name.contains(search.trim(), ignoreCase = true) &&
                        prod.code.toString() != search.trim()
                    ) return@filter false
                    if (onlyManaged && !prod.manageStock) return@filter false
                    if (onlyAlerts) {
                        val color = info(prod)?.color
                        // Only YELLOW and RED count as under the minimum; GREEN, other colours and
                        // missing badges are dropped while this chip is on.
                        if (color != StockColor.YELLOW && color != StockColor.RED) return@filter false
                    }
                    true
                }

                // The hint is drawn in addition to the list, which stays in the layout empty and
                // takes the remaining height through weight(1f).
                if (visibleProducts.isEmpty()) EmptyHint("Nessun prodotto")

                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    // Each row stores its own prod snapshot as the selection, and the dialog later
                    // swaps that snapshot for a fresher one when possible.
                    items(visibleProducts) { prod ->
                        val info = badges[prod.id]
                        Card(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { selectedProduct = prod }
                        ) {
                            Row(
                                modifier = Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(8.dp)
                            ) {
                                // A product without a badge entry passes null and gets the grey
                                // dot.
                                StockDot(info)
                                Column(
                                    modifier = Modifier.weight(1f),
                                    verticalArrangement = Arrangement.spacedBy(2.dp)
                                ) {
                                    Text(prod.name, fontWeight = FontWeight.SemiBold)
                                    Text(stockSubtitle(prod, info), style = MaterialTheme.typography.bodySmall)
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Placed outside the Column, so the dialog shows whichever branch of the when rendered. If the
    // product is no longer in a reloaded overview, the picked snapshot is used.
    selectedProduct?.let { picked ->
        // Show the latest data for the product if the overview has been reloaded
        val prod = vm.stockOverview?.products?.firstOrNull { it.id == picked.id } ?: picked
        // When there is no overview, units default to pz, kg and l and subReasons to an empty map;
        // the badge is looked up by the refreshed product's id.
        ProductStockDialog(
            vm,
            prod,
            badges[prod.id],
            overview?.units ?: listOf("pz", "kg", "l"),
            overview?.subReasons ?: emptyMap()
        ) { selectedProduct = null }
    }

    // Closing the dialog clears editCategory, which removes it from composition.
    editCategory?.let { cat ->
        CategoryStockDialog(vm, cat) { editCategory = null }
    }
}

/**
 * Riga secondaria di un prodotto: giacenza con unità (se c'è il dato), stato a magazzino e scorta
 * minima, per esempio "giacenza 3 pz · a magazzino · minima 5".
 */
private fun stockSubtitle(p: StockProd, info: StockInfo?): String = listOfNotNull(
    info?.let { "giacenza ${it.text} ${p.unit}" },
    when (p.manageStockOverride) {
        true -> "a magazzino"; false -> "escluso dal magazzino"
        null -> if (p.manageStock) "a magazzino (dalla categoria)" else "non a magazzino"
    },
    p.minLevel?.let { "minima ${formatQty(it)}" },
).joinToString(" · ")

/** Pallino dello stato di giacenza: rosso, giallo, verde o grigio se manca il dato. */
@Composable
internal fun StockDot(info: StockInfo?) {
    // RED follows the theme's error colour, YELLOW and GREEN use fixed ARGB values, and null info
    // or any other value falls back to grey.
    val color = when (info?.color) {
        StockColor.RED -> MaterialTheme.colorScheme.error
        StockColor.YELLOW -> Color(0xFFFFB300)
        StockColor.GREEN -> Color(0xFF43A047)
        else -> Color(0xFFBDBDBD)
    }
    // Clip comes before background so the fill is drawn inside the circle; the other order would
    // paint a 12dp square.
    Box(
        modifier = Modifier
            .size(12.dp)
            .clip(CircleShape)
            .background(color)
    )
}

/*
 * Renders stock UI: a coloured quantity pill and a dialog for editing a category's stock
 * management and minimum level. QtyPill maps a StockInfo's level to colours, while
 * CategoryStockDialog keeps edits in local Compose state and sends them to
 * PosViewModel.saveStockCategory only when the confirm button is pressed.
 */


// Rounded pill showing the stock quantity, coloured by stock level.
@Composable
fun QtyPill(info: StockInfo) {
    // The when is used as an expression with no else, so it must cover every StockColor value and
    // a new level will not compile until it gets a branch here.
    val (bg, fg) = when (info.color) {
        StockColor.GREEN  -> Color(0xFF2E7D32) to Color.White
        StockColor.YELLOW -> Color(0xFFFBC02D) to Color.Black
        StockColor.RED    -> Color(0xFFC62828) to Color.White
    }
    // Modifier order matters: clip comes before background so the fill is rounded, and padding
    // comes after it so the space falls inside the coloured area.
    Text(info.text, color = fg, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(bg)
            .padding(horizontal = 10.dp, vertical = 2.dp))
}

@Composable
private fun CategoryStockDialog(model: PosViewModel, cat: StockCat, onDismiss: () -> Unit) {
    // remember has no keys, so both values are seeded from cat once, and a different cat passed
    // while the dialog stays open will not reset them.
    val manage = remember { mutableStateOf(cat.manageStock) }
    // The minimum is held as raw text so the user can type freely, and it is converted only on
    // confirm.
    val min = remember { mutableStateOf(numText(cat.minLevel)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Categoria ${cat.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) lets the label take the free width and pushes the switch to the row's
                // end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Tutti i prodotti a magazzino",
                        modifier = Modifier.weight(1f))
                    Switch(checked = manage.value, onCheckedChange = { onCategoryManageChange(manage, it) })
                }
                Text("Vale anche per i prodotti aggiunti dopo. " +
                    "Un prodotto si può escludere dalla sua scheda.",
                    style = MaterialTheme.typography.bodySmall)
                Field("Scorta minima dei prodotti (vuoto = nessuna)", min.value,
                    { onCategoryMinChange(min, it) }, keyboardType = KeyboardType.Decimal)
                Text("Serve la rete.", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = { CategoryStockConfirmButton(model, cat, onDismiss, manage, min) },
        dismissButton = { CategoryStockDismissButton(onDismiss) }
    )
}

/*
 * Builds the stock-management dialogs for a category and for a single product. The category
 * dialog's switch and minimum field write into MutableState holders. Its confirm button reads
 * those holders, saves through PosViewModel and then closes. The product dialog creates its
 * editable state here, keyed to the product, and passes all of it to a section composable that
 * renders the fields.
 */


// Category stock dialog: "manage stock" switch callback
private fun onCategoryManageChange(manage: MutableState<Boolean>, checked: Boolean) {
    manage.value = checked
}

// Category stock dialog: minimum-level field callback
private fun onCategoryMinChange(minTxt: MutableState<String>, text: String) {
    minTxt.value = text
}

// Category stock dialog confirm button: saves the category override and closes; disabled while busy
@Composable
private fun CategoryStockConfirmButton(
    model: PosViewModel, cat: StockCat, onDismiss: () -> Unit,
    manage: MutableState<Boolean>, minTxt: MutableState<String>
) {
    // The remembered click lambda reads manage and minTxt at click time, so it saves the values
    // currently entered. The dialog closes only after saveStockCategory has been called.
    TextButton(
        onClick = remember(model, cat, onDismiss) {
            {
                model.saveStockCategory(cat.id, manage.value, parseNum(minTxt.value))
                onDismiss()
            }
        },
        enabled = !model.stockBusy
    ) { Text("Salva") }
}

/**
 * Closes through onDismiss without calling any save.
 */
@Composable
private fun CategoryStockDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Annulla") }
}

// ---- Scorte prodotto (modale): manageStock override, min, unità, loc, carico, rettifica ----
@Composable
private fun ProductStockDialog(
    model: PosViewModel, prod: StockProd, info: StockInfo?,
    units: List<String>, subReasons: Map<String, List<String>>, onDismiss: () -> Unit
) {
    // All state is keyed on prod.id. Opening another product resets the fields to that product's
    // values, while recompositions for the same product keep the edits.
    val manage = remember(prod.id) { mutableStateOf(prod.manageStockOverride) }   // null=eredita, true, false
    val minTxt = remember(prod.id) { mutableStateOf(numText(prod.minLevelOverride)) }
    val unit = remember(prod.id) { mutableStateOf(prod.unit) }
    // Each product starts with move type "LOAD", the log closed and empty amount, reason and
    // comment fields.
    val moveType = remember(prod.id) { mutableStateOf("LOAD") }
    val reason = remember(prod.id) { mutableStateOf("") }
    val amount = remember(prod.id) { mutableStateOf("") }
    val comment = remember(prod.id) { mutableStateOf("") }
    val logOpen = remember(prod.id) { mutableStateOf(false) }
    // Created once per dialog instance rather than on every recomposition, and passed to the
    // section for formatting.
    val df = remember { SimpleDateFormat("dd/MM HH:mm", Locale.ITALY) }

    // The confirm slot receives only onDismiss. Saving, if any, happens inside
    // ProductStockDialogSection through model.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { StockDialogConfirmButton(onDismiss) },
        title = { Text(prod.name) },
        text = {
            ProductStockDialogSection(prod, minTxt, model, manage, unit, reason, subReasons, comment, moveType, amount, logOpen, info, units, df)
        }
    )
}

/*
 * Shows the body of the product stock dialog. It displays the current level and the stock
 * settings: a tri-state tracking switch, a minimum level and a unit. When the saved product is
 * stock-tracked, it also offers a form for manual movements and a movement log that opens on
 * request. Edits live in the dialog's state holders and reach PosViewModel only through the
 * callbacks below (saveProducts, submitStockChange, toggleLog). The log is read back from
 * model.stockLog, which toggleLog asks the model to load. Both actions are disabled while
 * model.stockBusy is set.
 */

// -------------------- Dettaglio prodotto a magazzino (giacenza + log) --------------------

@Composable
private fun ProductStockDialogSection(
    prod: StockProd, minTxt: MutableState<String>, model: PosViewModel, manage: MutableState<Boolean?>,
    unit: MutableState<String>, reason: MutableState<String>, subReasons: Map<String, List<String>>,
    comment: MutableState<String>, moveType: MutableState<String>, amount: MutableState<String>,
    logOpen: MutableState<Boolean>, info: StockInfo?, units: List<String>, fmt: SimpleDateFormat,
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Gated on the saved prod.manageStock, not on the local manage chips, so the level row
        // and the movement section change only after the settings are saved and the product
        // list reflects them.
        if (prod.manageStock) {
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Giacenza")
                // The fallback pill takes its colour from StockView.color, given the product
                // quantity and minimum level.
                QtyPill(info ?: StockInfo(prod.quantity,
                    StockView.color(prod.quantity, prod.minLevel)))
                Text(prod.unit)
            }
        }
        Text("Impostazioni", fontWeight = FontWeight.Bold)
        // selettore a magazzino: eredita dalla categoria, acceso o spento
        Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            FilterChip(selected = manage.value == null, onClick = { resetFlag(manage) },
                label = { Text("Eredità") })
            FilterChip(selected = manage.value == true, onClick = { setFlagTrue(manage) },
                label = { Text("Acceso") })
            FilterChip(selected = manage.value == false, onClick = { setFlagFalse(manage) },
                label = { Text("Spento") })
        }
        Field("Scorta minima (vuoto = quella della categoria)", minTxt.value, { onQtyChanged(minTxt, it) },
            keyboardType = KeyboardType.Decimal)
        Row(verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            Text("Unità")
            units.forEach { u ->
                FilterChip(selected = unit.value == u, onClick = { pickUnit(u, unit) }, label = { Text(u) })
            }
        }
        // salva le impostazioni di magazzino del prodotto
        OutlinedButton(onClick = {
            saveProducts(model, prod, manage, minTxt, unit)
        }, enabled = !model.stockBusy) { Text("Salva impostazioni") }

        if (prod.manageStock) {
            HorizontalDivider()
            Text("Movimento", fontWeight = FontWeight.Bold)
            Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Picking a type also clears the reason, because reasons belong to one type and a
                // LOAD reason must not be sent with an UNLOAD.
                listOf(
                    "LOAD" to "Carico", "UNLOAD" to "Scarico",
                    "ADJUST" to "Inventario", "INITIAL" to "Giacenza iniziale",
                ).forEach { (k, label) ->
                    FilterChip(
                        selected = readMoveType(moveType) == k,
                        onClick = { pickMoveType(k, moveType, reason) },
                        label = { MoveTypeText(label) },
                    )
                }
            }
            // The same qty field means a counted total for ADJUST, a starting level for
            // INITIAL and a delta otherwise.
            val quantityLabel = when (readMoveType(moveType)) {
                "ADJUST" -> "Quantità contata (${prod.unit})"
                "INITIAL" -> "Giacenza di partenza (${prod.unit})"
                else -> "Quantità (${prod.unit})"
            }
            Field(quantityLabel, amount.value, { onAmountChanged(amount, it) }, keyboardType = KeyboardType.Decimal)
            // causali: solo per carichi e scarichi manuali, come le elenca il portale
            val causes = subReasons[readMoveType(moveType)] ?: emptyList()
            // ADJUST and INITIAL take no reason chips; choosing a reason is optional for the
            // other types.
            if (causes.isNotEmpty() && readMoveType(moveType) != "ADJUST" && readMoveType(moveType) != "INITIAL") {
                Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    causes.forEach { c ->
                        FilterChip(selected = readReason(reason) == c, onClick = { toggleReason(c, reason) },
                            label = { ReasonText(c) })
                    }
                }
            }
            Field("Nota (facoltativa)", comment.value, { onCommentChanged(comment, it) })
            // The hint differs because, as its text says, an inventory count needs the network
            // while other movements are registered offline and sent later.
            Text(
                if (readMoveType(moveType) == "ADJUST")
                    "L'inventario serve la rete: prima si inviano le vendite, poi il portale scrive la differenza."
                else
                    "Si registra anche senza rete: parte verso il portale al primo collegamento.",
                style = MaterialTheme.typography.bodySmall,
            )
            Button(
                onClick = { submitStockChange(model, prod, amount, moveType, comment, reason) },
                enabled = !model.stockBusy && parseNum(readAmount(amount)) != null,
            ) { Text("Registra movimento") }

            // Registro movimenti, aperto su richiesta
            HorizontalDivider()
            // The log is loaded only when opening; closing just hides it.
            TextButton(onClick = { toggleLog(model, prod, logOpen) }) { LogToggleText(logOpen) }
            // Each row shows the date, the reason label (the raw code if unmapped), a
            // non-blank sub-reason in parentheses, the quantity, the source label (raw if
            // unmapped), the receipt number and a non-blank note. For example, qty 5 gets a
            // leading plus, zero or negative quantities get no added sign.
            if (readLogOpen(logOpen)) {
                // stockLog is read as held by the model: null shows a spinner as still
                // loading, an empty list shows Nessun movimento, and otherwise at most the
                // first 30 rows are listed.
                val lg = model.stockLog
                if (lg == null) CircularProgressIndicator(modifier = Modifier.size(20.dp),
                    strokeWidth = 2.dp)
                else if (lg.isEmpty()) Text("Nessun movimento",
                    style = MaterialTheme.typography.bodySmall)
                else lg.take(30).forEach { e: StockLogRow ->
                    Text(
                        fmt.format(Date(e.dateTime)) + "  " + (REASON_LABELS[e.reason] ?: e.reason) +
                            (e.subReason.takeIf { it.isNotBlank() }?.let { " ($it)" } ?: "") + "  " +
                            (if (e.qty > 0) "+" else "") + formatQty(e.qty) +
                            "  · " + (SOURCE_LABELS[e.source] ?: e.source) +
                            (e.receiptNumber?.let { " n. $it" } ?: "") +
                            (e.note.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
        } else {
            // Shown in place of the movement section while the saved product is not
            // stock-tracked.
            Text("Per carichi, scarichi e inventario il prodotto deve essere a magazzino: scegli \"Acceso\" (o abilita la categoria) e salva.",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}

/*
 * Compose helpers for a stock screen. Thin accessors read and write MutableState holders for
 * search, filter, flags, expansion and the selected product or category, and the toggle helpers
 * flip a boolean through them. PendingStockMoves reports how many moves are waiting to be sent and
 * lists the rejected ones, routing each removal to the view model. stockInfoFor picks a product's
 * stock display, and stockProductItems feeds products into a lazy list.
 */


private fun readSearch(state: MutableState<String?>): String? = state.value

private fun readFilter(state: MutableState<String?>): String? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readProd(state: MutableState<StockProd?>): StockProd? = state.value

private fun readCat(state: MutableState<StockCat?>): StockCat? = state.value

private fun refreshStock(model: PosViewModel) {
    model.loadStock()
}

/** Movimenti in attesa di invio (senza errore) e movimenti respinti, rimovibili. */
@Composable
private fun PendingStockMoves(
    moves: List<StockMoveOut>,
    names: Map<String, String>,
    model: PosViewModel
) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The count covers only moves with an empty error, so a rejected move is never counted
        // here as well as listed below.
        Text(
            "Movimenti in attesa di invio: ${moves.count { it.error.isEmpty() }}",
            fontWeight = FontWeight.Bold
        )
        // Only moves that carry an error get a row and a remove button.
        moves.filter { it.error.isNotEmpty() }.forEach { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An unknown productId falls back to a generic label. Only a positive quantity
                // gets an explicit "+", so 3 shows as "+" followed by formatQty(3), while zero
                // shows with no sign.
                Text(
                    "${names[m.productId] ?: "Prodotto"} ${if (m.qty > 0) "+" else ""}${formatQty(m.qty)}: rifiutato (${m.error})",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                // Removal is keyed by externalId, not productId, so two moves for the same product
                // are removed separately.
                TextButton(onClick = { model.removeStockMove(m.externalId) }) { Text("Rimuovi") }
            }
        }
    }
}

@Composable
private fun CategoryLabel(c: StockCat) { Text(c.name + if (c.manageStock) " ●" else "") }

private fun onFilterChange(state: MutableState<String?>, value: String) {
    setFilter(state, value)
}

private fun toggleExpanded(state: MutableState<Boolean>) {
    // Toggling reads the current value and writes its negation, so two toggles restore the start
    // state.
    setExpanded(state, !readExpanded(state))
}

private fun toggleFlag(state: MutableState<Boolean>) {
    setFlag(state, !readFlag(state))
}

private fun selectCat(cat: StockCat, state: MutableState<StockCat?>) {
    setCat(state, cat)
}

private fun clearProd(state: MutableState<StockProd?>) {
    setProd(state, null)
}

private fun clearCat(state: MutableState<StockCat?>) {
    setCat(state, null)
}

private fun clearSearch(state: MutableState<String?>) {
    setSearch(state, null)
}

private fun searchByCategory(cat: StockCat, state: MutableState<String?>) {
    // The search is set to the category id, not its display name.
    setSearch(state, cat.id)
}

private fun stockInfoFor(state: State<Map<String, StockInfo>>, product: StockProd): StockInfo? {
    // An entry in the shared map always takes precedence over the product's own quantity.
    return readStockInfo(state)[product.id]
        ?: if (product.manageStock) {
            StockInfo(product.quantity, StockView.color(product.quantity, product.minLevel))
        } else {
            null
        }
}

private fun LazyListScope.stockProductItems(
    products: List<StockProd>,
    stockMap: State<Map<String, StockInfo>>,
    selected: MutableState<StockProd?>
) {
    items(
        count = products.size,
        key = { index -> productKey(products[index]) }
    ) { index ->
        StockItem(products, stockMap, selected)(this, index)
    }
}

private fun productKey(p: StockProd): Any = p.id

/*
 * Thin wrappers read and write Compose state holders for the stock screen and its per-product
 * stock dialog, and the dialog callbacks are built on them. The holders are owned by the caller
 * and passed in, so every callback works only through them. The callbacks read the current field
 * values, turn them into calls on PosViewModel, and then clear the fields they used. A move is
 * submitted only when the amount text parses, and the reset happens after the model call.
 */


// Below: small state readers and writers,
// the callbacks and text pieces used by the product stock dialog, and the
// stock-list state helpers. parseNum is declared at the top of the file.
@JvmName("readFlagOrNull")
private fun readFlag(state: MutableState<Boolean?>): Boolean? = state.value
private fun readQty(state: MutableState<String>): String = state.value
private fun readUnit(state: MutableState<String>): String = state.value
private fun readMoveType(state: MutableState<String>): String = state.value
private fun readAmount(state: MutableState<String>): String = state.value
private fun readReason(state: MutableState<String>): String = state.value
private fun readComment(state: MutableState<String>): String = state.value
private fun readLogOpen(state: MutableState<Boolean>): Boolean = state.value
private fun writeLogOpen(state: MutableState<Boolean>, b: Boolean) { state.value = b }
private fun setCat(state: MutableState<StockCat?>, c: StockCat?) { state.value = c }
private fun setProd(state: MutableState<StockProd?>, p: StockProd?) { state.value = p }
private fun setSearch(state: MutableState<String?>, s: String?) { state.value = s }
private fun setFilter(state: MutableState<String?>, s: String?) { state.value = s }
private fun readSettings(state: androidx.compose.runtime.State<Settings>): Settings =
    state.value

private fun readStockInfo(state: androidx.compose.runtime.State<Map<String, StockInfo>>): Map<String, StockInfo> =
    state.value

private fun readMoves(state: androidx.compose.runtime.State<List<StockMoveOut>>): List<StockMoveOut> =
    state.value

private fun setSearchText(state: MutableState<String>, s: String) { state.value = s }

private fun setFilterText(state: MutableState<String>, s: String) { state.value = s }

private fun selectProduct(state: MutableState<StockProd?>, prod: StockProd) { state.value = prod }

private fun selectCategory(state: MutableState<StockCat?>, cat: StockCat) { state.value = cat }

/**
 * The holder accepts null, but this setter only ever writes a non-null string.
 */
private fun setCategoryText(state: MutableState<String?>, s: String) { state.value = s }

// stato del dialog

private fun writeFlag(state: MutableState<Boolean?>, b: Boolean?) { state.value = b }

private fun writeQty(state: MutableState<String>, s: String) { state.value = s }

private fun writeUnit(state: MutableState<String>, s: String) { state.value = s }

private fun writeMoveType(state: MutableState<String>, s: String) { state.value = s }

private fun writeAmount(state: MutableState<String>, s: String) { state.value = s }

private fun writeReason(state: MutableState<String>, s: String) { state.value = s }

private fun writeComment(state: MutableState<String>, s: String) { state.value = s }

@Composable
private fun SuggestionText(s: String) { Text(s) }

/**
 * The flag has three states: null, true and false. readFlag passes it unchanged to
 * saveStockProducts, so clearing it to null is a different value from false.
 */
internal fun resetFlag(state: MutableState<Boolean?>) { writeFlag(state, null) }

internal fun onCommentChanged(state: MutableState<String>, s: String) { writeComment(state, s) }

internal fun setFlagTrue(state: MutableState<Boolean?>) { writeFlag(state, true) }

internal fun setFlagFalse(state: MutableState<Boolean?>) { writeFlag(state, false) }

internal fun onQtyChanged(state: MutableState<String>, s: String) { writeQty(state, s) }

internal fun pickUnit(s: String, state: MutableState<String>) { writeUnit(state, s) }

/**
 * Saves settings for a single product by wrapping its id in a one-element list. The quantity text
 * goes through parseNum, which returns Double?, so it can reach the model as null.
 */
internal fun saveProducts(
    model: PosViewModel,
    prod: StockProd,
    manage: MutableState<Boolean?>,
    minTxt: MutableState<String>,
    unit: MutableState<String>
) {
    model.saveStockProducts(
        listOf(prod.id), readFlag(manage),
        parseNum(readQty(minTxt)), readUnit(unit)
    )
}

/**
 * Changing the move type also empties the reason, so a reason picked for the earlier type is not
 * sent with the new one.
 */
internal fun pickMoveType(s: String, moveType: MutableState<String>, reason: MutableState<String>) {
    writeMoveType(moveType, s)
    writeReason(reason, "")
}

@Composable
private fun MoveTypeText(s: String) { Text(s) }

internal fun onAmountChanged(state: MutableState<String>, s: String) { writeAmount(state, s) }

/**
 * The reason works as a single-choice toggle. With "X" selected, tapping "X" gives "", and tapping
 * "Y" gives "Y".
 */
internal fun toggleReason(s: String, state: MutableState<String>) {
    writeReason(state, if (readReason(state) == s) "" else s)
}

@Composable
private fun ReasonText(s: String) { Text(s) }

internal fun submitStockChange(
    model: PosViewModel,
    prod: StockProd,
    amount: MutableState<String>,
    moveType: MutableState<String>,
    comment: MutableState<String>,
    reason: MutableState<String>
) {
    // If the amount text does not parse, nothing is sent and every field keeps its text.
    val n = parseNum(readAmount(amount))

    if (n != null) {
        // An ADJUST goes to stockInventory with the amount as the count and the comment. The
        // reason is not used on this path.
        if (readMoveType(moveType) == "ADJUST") {
            model.stockInventory(prod.id, n, readComment(comment))
        } else {
            var reasonText = readReason(reason)
            // An empty reason becomes "giacenza iniziale" only for INITIAL moves. For any other
            // type it stays empty.
            if (reasonText.isEmpty()) reasonText = if (readMoveType(moveType) == "INITIAL") "giacenza iniziale" else ""
            model.addStockMove(prod.id, readMoveType(moveType), n, reasonText, readComment(comment))
        }
        // Only the amount, comment and reason are cleared after a submit. The move type stays
        // selected for the next entry.
        writeAmount(amount, "")
        writeComment(comment, "")
        writeReason(reason, "")
    }
}

/**
 * The state is flipped first and then read back, so the log is loaded only when the panel opens.
 * Closing it makes no request.
 */
internal fun toggleLog(model: PosViewModel, prod: StockProd, state: MutableState<Boolean>) {
    writeLogOpen(state, !readLogOpen(state))
    if (readLogOpen(state)) model.loadStockLog(prod.id)
}

@Composable
private fun RowScope.LogToggleText(state: MutableState<Boolean>) {
    // The closed-state label says the move list needs the network, which matches the load made in
    // toggleLog.
    Text(if (readLogOpen(state)) "Nascondi i movimenti" else "Ultimi movimenti (serve la rete)")
}

@Composable
internal fun StockDialogConfirmButton(onClick: () -> Unit) {
    TextButton(onClick = onClick) {
        Text("OK")
    }
}

/*
 * Draws one row of the list for a given index, as a composable function object. It reads the entry
 * as a StockProd, gets its stock details from the shared badge map, and writes the tapped product
 * into the shared editing state. The caller reads that state to open the editor. Every index it is
 * called with must point to a StockProd in items.
 */


// One product row of the stock list; tapping it opens the product for editing.
private class StockItem(
    private val items: List<Any?>,
    private val badges: State<Map<String, StockInfo>>,
    private val editing: MutableState<StockProd?>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the entry is not a StockProd, and an index out of range also throws.
        val p = items[index] as StockProd
        // A null result hides the quantity pill and the unit further down.
        val st = stockInfoFor(badges, p)
        // Clip comes before background and clickable, so both the fill and the touch ripple follow
        // the rounded corners. Padding comes last, so the whole padded area can be tapped.
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(MaterialTheme.colorScheme.surfaceVariant).clickable { editing.value = p }.padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // The weight makes the text column take the remaining width, which keeps the pill and
            // unit at their natural size on the right.
            Column(Modifier.weight(1f)) {
                Text(p.name, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // An explicit override wins over the category setting. When the override is null,
                // manageStock decides: for example, null with true gives "a magazzino (dalla
                // categoria)". The minimum is added only when minLevel is not null.
                Text((when (p.manageStockOverride) { true -> "a magazzino"; false -> "escluso dal magazzino"; null -> if (p.manageStock) "a magazzino (dalla categoria)" else "non a magazzino" }) + (p.minLevel?.let { " · minima ${formatQty(it)}" } ?: ""),
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            if (st != null) {
                QtyPill(st)
                Text(p.unit, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
