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
package it.cytelin.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.cytelin.pos.cloud.StockCat
import it.cytelin.pos.cloud.StockProd
import it.cytelin.pos.core.StockColor
import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.core.formatQty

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
