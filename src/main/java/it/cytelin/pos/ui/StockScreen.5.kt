/*
 * Shows a dialog for one cloud product's stock. It displays the current level and the stock
 * settings: a tri-state tracking switch, a minimum level and a unit. When the saved product is
 * stock-tracked, it also offers a form for manual movements and a movement log that opens on
 * request. Edits live in remembered Compose state and reach PosViewModel only through
 * saveManageStock and postStockMovement. Levels and the log are read back from model.stockLevels
 * and model.stockLog, which the dialog asks the model to refresh. Both actions are disabled while
 * model.stockBusy is set.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.cytelin.pos.cloud.StockLogRow
import it.cytelin.pos.cloud.StockProd
import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.core.StockView
import it.cytelin.pos.core.formatQty
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

// -------------------- Dettaglio prodotto a magazzino (giacenza + log) --------------------

private val SOURCE_LABELS = mapOf(
    "pos" to "vendite in cassa", "device" to "cassa",
    "frontoffice" to "front office", "api" to "programma esterno",
)

/**
 * Composable dialog for the product with id prodId; onDismiss is invoked only by the Fine button,
 * so the caller decides when the dialog goes away.
 */
@Composable
private fun ProductStockDialog(model: PosViewModel, prodId: String, onDismiss: () -> Unit) {
    // If the id is not among model.cloudProducts(), the composable emits nothing and returns
    // without calling onDismiss.
    val prod = model.cloudProducts().find { it.id == prodId } ?: return

    // Tri-state where null means inherit from the category and true or false force tracking on or
    // off. It starts from the product's Boolean, so null is reached only by picking the Eredità
    // chip.
    var manage by remember { mutableStateOf<Boolean?>(prod.manageStock) }
    // A present minLevel is shown through formatQty, and a missing one starts as an empty field,
    // which the field label describes as using the category minimum.
    var minText by remember { mutableStateOf(prod.minLevel?.let { formatQty(it) } ?: "") }
    // A blank product unit is shown, and saved, as pz.
    var unit by remember { mutableStateOf(prod.unit.ifBlank { "pz" }) }
    val units = listOf("pz", "kg", "cf")
    var showLog by remember { mutableStateOf(false) }
    // Remembered so the formatter is built once per dialog rather than on every recomposition; the
    // pattern has no year.
    val fmt = remember { SimpleDateFormat("dd/MM HH:mm", Locale.getDefault()) }

    // Raw text of the movement quantity, parsed with parseNum both to enable the button and to
    // post the value.
    var qty by remember { mutableStateOf("") }
    // type is one of LOAD, UNLOAD, ADJUST or INITIAL; cause stays null until a cause chip is
    // picked.
    var type by remember { mutableStateOf("LOAD") }
    var cause by remember { mutableStateOf<String?>(null) }
    var note by remember { mutableStateOf("") }

    // causali dei movimenti manuali, per tipo di movimento
    val causesByType = mapOf(
        "LOAD" to listOf("Carico da forno"),
        "UNLOAD" to listOf("Perdita o smarrimento", "Fine giornata (invenduto)"),
    )
    // Null when levels are not loaded or have no entry for this product, in which case the level
    // row falls back to the product's own quantity.
    val info = model.stockLevels?.get(prodId)

    // Log e giacenza solo se il magazzino è abilitato
    LaunchedEffect(model.stockEnabled) {
        // Runs on first composition and again whenever stockEnabled changes. While it is off
        // nothing is fetched, so the log can stay null.
        if (model.stockEnabled) { model.refreshStockLog(prodId); model.fetchStockLevels() }
    }

    cashDialog(
        title = { Text(prod.name, maxLines = 2) },
        confirmButton = { Button(onClick = onDismiss) { Text("Fine") } },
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
                FilterChip(selected = manage == null, onClick = { manage = null },
                    label = { Text("Eredità") })
                FilterChip(selected = manage == true, onClick = { manage = true },
                    label = { Text("Acceso") })
                FilterChip(selected = manage == false, onClick = { manage = false },
                    label = { Text("Spento") })
            }
            Field("Scorta minima (vuoto = quella della categoria)", minText, { minText = it },
                keyboardType = KeyboardType.Decimal)
            Row(verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Text("Unità")
                units.forEach { u ->
                    FilterChip(selected = unit == u, onClick = { unit = u }, label = { Text(u) })
                }
            }
            // salva le impostazioni di magazzino del prodotto
            OutlinedButton(onClick = {
                model.saveManageStock(prod, manage, parseNum(minText), unit)
            }, enabled = !model.stockBusy) { Text("Salva impostazioni") }

            if (prod.manageStock) {
                HorizontalDivider()
                Text("Movimento", fontWeight = FontWeight.Bold)
                Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
                    verticalAlignment = Alignment.Top,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Picking a type also clears cause, because causes belong to one type and a
                    // LOAD cause must not be sent with an UNLOAD.
                    listOf(
                        "LOAD" to "Carico", "UNLOAD" to "Scarico",
                        "ADJUST" to "Inventario", "INITIAL" to "Giacenza iniziale",
                    ).forEach { (k, label) ->
                        FilterChip(
                            selected = type == k,
                            onClick = { type = k; cause = null },
                            label = { Text(label) },
                        )
                    }
                }
                // The same qty field means a counted total for ADJUST, a starting level for
                // INITIAL and a delta otherwise.
                val quantityLabel = when (type) {
                    "ADJUST" -> "Quantità contata (${prod.unit})"
                    "INITIAL" -> "Giacenza di partenza (${prod.unit})"
                    else -> "Quantità (${prod.unit})"
                }
                Field(quantityLabel, qty, { qty = it }, keyboardType = KeyboardType.Decimal)
                // causali: solo per carichi e scarichi manuali
                val causes = causesByType[type] ?: emptyList()
                // ADJUST and INITIAL have no entry in causesByType, so no cause chips appear for
                // them; choosing a cause is optional for the other types.
                if (causes.isNotEmpty() && type != "ADJUST" && type != "INITIAL") {
                    Row(modifier = Modifier.horizontalScroll(rememberScrollState()),
                        verticalAlignment = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        causes.forEach { c ->
                            FilterChip(selected = cause == c, onClick = { cause = c },
                                label = { Text(c) })
                        }
                    }
                }
                Field("Nota (facoltativa)", note, { note = it })
                // The hint differs because, as its text says, an inventory count needs the network
                // while other movements are registered offline and sent later.
                Text(
                    if (type == "ADJUST")
                        "L'inventario serve la rete: prima si inviano le vendite, poi il portale scrive la differenza."
                    else
                        "Si registra anche senza rete: parte verso il portale al primo collegamento.",
                    style = MaterialTheme.typography.bodySmall,
                )
                // The sub-reason is fixed for ADJUST (Inventario) and INITIAL (Giacenza iniziale),
                // and for LOAD and UNLOAD it is the chosen cause or an empty string. The early
                // return covers an unparsable quantity, which the enabled check also blocks.
                Button(
                    onClick = {
                        val x = parseNum(qty) ?: return@Button
                        model.postStockMovement(prod.id, movType = type, rawQty = x,
                            subReason = when (type) { "ADJUST" -> "Inventario"; "INITIAL" -> "Giacenza iniziale"; else -> cause ?: "" },
                            note = note) {
                            // The completion lambda clears only quantity and note, leaving type
                            // and cause selected for a run of similar movements.
                            qty = ""; note = ""
                        }
                    },
                    enabled = !model.stockBusy && parseNum(qty) != null,
                ) { Text("Registra movimento") }

                // Registro movimenti, aperto su richiesta
                HorizontalDivider()
                // The log is refreshed only when opening; closing just hides it.
                TextButton(onClick = {
                    showLog = !showLog
                    if (showLog) model.refreshStockLog(prod.id)
                }) {
                    Text(if (showLog) "▾ Registro movimenti" else "▸ Registro movimenti")
                }
                // Each row shows the date, the reason label (the raw code if unmapped), a
                // non-blank sub-reason in parentheses, the quantity, the source label (raw if
                // unmapped), the receipt number and a non-blank note. For example, qty 5 gets a
                // leading plus, zero or negative quantities get no added sign, and receipt number
                // 12.0 prints as n. 12 because toInt drops the fraction.
                if (showLog) {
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
                                (e.receiptNumber?.let { " n. ${it.toInt()}" } ?: "") +
                                (e.note.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            } else {
                // Shown in place of the movement section while the saved product is not
                // stock-tracked.
                Text("Per carichi, scarichi e inventario il prodotto deve essere a magazzino: scegli \"Sì\" (o abilita la categoria) e salva.",
                    style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}
