/*
 * Entry point of the stock screen: it collects the settings state and wraps StockContent in
 * PasswordGate, keyed on settings.lockStock, beside code-to-label maps and two number/text
 * helpers.
 */
package it.cytelin.pos.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import it.cytelin.pos.core.formatQty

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
private fun numText(d: Double?): String = d?.formatQty() ?: ""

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
