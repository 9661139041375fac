/*
 * Thin wrappers read and write Compose state holders for the stock screen and its per-product
 * stock dialog, and the dialog callbacks are built on them. The holders are owned by the caller
 * and passed in, so every callback works only through them. The callbacks read the current field
 * values, turn them into calls on PosViewModel, and then clear the fields they used. A move is
 * submitted only when the amount text parses, and the reset happens after the model call.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import it.cytelin.pos.cloud.StockCat
import it.cytelin.pos.cloud.StockProd
import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.data.Settings
import it.cytelin.pos.data.StockMoveOut

// This file holds part of the stock screen code: small state readers and writers,
// the callbacks and text pieces used by the product stock dialog, and the
// stock-list state helpers. The members below are declared in other parts of the file:
//   private fun parseNum(s: String): Double?
//   private fun readFlag(state: MutableState<Boolean?>): Boolean?
//   private fun readQty(state: MutableState<String>): String
//   private fun readNote(state: MutableState<String>): String
//   private fun readMoveType(state: MutableState<String>): String
//   private fun readAmount(state: MutableState<String>): String
//   private fun readReason(state: MutableState<String>): String
//   private fun readComment(state: MutableState<String>): String
//   private fun readLogOpen(state: MutableState<Boolean>): Boolean
//   private fun writeLogOpen(state: MutableState<Boolean>, b: Boolean)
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

private fun writeNote(state: MutableState<String>, s: String) { state.value = s }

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

internal fun pickNote(s: String, state: MutableState<String>) { writeNote(state, s) }

/**
 * Saves settings for a single product by wrapping its id in a one-element list. The quantity text
 * goes through parseNum, which returns Double?, so it can reach the model as null.
 */
internal fun saveProducts(
    model: PosViewModel,
    prod: StockProd,
    state: MutableState<Boolean?>,
    state1: MutableState<String>,
    state2: MutableState<String>
) {
    model.saveStockProducts(
        listOf(prod.id), readFlag(state),
        parseNum(readQty(state1)), readNote(state2)
    )
}

/**
 * Changing the move type also empties the reason, so a reason picked for the earlier type is not
 * sent with the new one.
 */
internal fun pickMoveType(s: String, state: MutableState<String>, state1: MutableState<String>) {
    writeMoveType(state, s)
    writeReason(state1, "")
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
    state: MutableState<String>,
    state1: MutableState<String>,
    state2: MutableState<String>,
    state3: MutableState<String>
) {
    // If the amount text does not parse, nothing is sent and every field keeps its text.
    val n = parseNum(readAmount(state))

    if (n != null) {
        // An ADJUST goes to stockInventory with the amount as the count and the comment. The
        // reason is not used on this path.
        if (readMoveType(state1) == "ADJUST") {
            model.stockInventory(prod.id, n, readComment(state2))
        } else {
            val id = prod.id
            val s = readMoveType(state1)
            var s1 = readReason(state3)
            // An empty reason becomes "giacenza iniziale" only for INITIAL moves. For any other
            // type it stays empty.
            if (s1.isEmpty()) s1 = if (readMoveType(state1) == "INITIAL") "giacenza iniziale" else ""
            model.addStockMove(id, s, n, s1, readComment(state2))
        }
        // Only the amount, comment and reason are cleared after a submit. The move type stays
        // selected for the next entry.
        writeAmount(state, "")
        writeComment(state2, "")
        writeReason(state3, "")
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
