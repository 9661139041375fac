/*
 * Builds the pieces of the documents screen and forwards their actions to PosViewModel. The note
 * row switches between an add prompt and the saved note, and the courtesy and invoice labels are
 * derived from the receipt's number and document type. Dialog visibility lives in Boolean
 * MutableState flags toggled by small helpers. The void dialog seeds its editable fields from the
 * model's proposed reference, keyed on the receipt id.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.cytelin.pos.core.CourtesyCode
import it.cytelin.pos.data.Receipt

/**
 * Writing the flag through these helpers updates a Compose state, so any composable reading it
 * recomposes.
 */
private fun readDialogFlag(state: MutableState<Boolean>): Boolean = state.value
private fun setFlag(state: MutableState<Boolean>, z: Boolean) { state.value = z }
private fun setFlagTrue(state: MutableState<Boolean>) = setFlag(state, true)
private fun setFlagFalse(state: MutableState<Boolean>) = setFlag(state, false)

@Composable
private fun noteRow(
    receipt: Receipt,
    scheme: androidx.compose.material3.ColorScheme,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A blank note, empty or only whitespace, shows the prompt in the muted onSurfaceVariant
        // colour, otherwise the note in onSurface; weight(1f) gives the text all leftover width,
        // pushing the action label to the row's end.
        Text(
            if (receipt.note.isBlank()) "Aggiungi una nota (non stampata)" else "Nota: ${receipt.note}",
            modifier = Modifier.weight(1f),
            color = if (receipt.note.isBlank()) scheme.onSurfaceVariant else scheme.onSurface,
        )
        // Uses the same blank test as the text beside it, so the label and text always agree.
        Text(if (receipt.note.isBlank()) "Aggiungi" else "Modifica", color = scheme.primary, fontWeight = FontWeight.Bold)
    }
}

private fun saveNote(model: PosViewModel, receipt: Receipt, s: String) = model.setDocumentNote(receipt, s)

private fun printCourtesy(model: PosViewModel, detail: ReceiptDetail) = model.printCourtesy(detail)

@Composable
private fun androidx.compose.foundation.layout.RowScope.courtesyText(receipt: Receipt) {
    // The code is computed from receipt.number, not from the receipt id.
    Text("Stampa scontrino di cortesia (codice ${CourtesyCode.of(receipt.number)})")
}

private fun openInvoice(model: PosViewModel, receipt: Receipt) = model.openInvoiceOfReceipt(receipt)

@Composable
private fun androidx.compose.foundation.layout.RowScope.invoiceText(receipt: Receipt) {
    // Only a docType of exactly "FT" gets the invoice label; every other value gets the credit
    // note label.
    Text(if (receipt.docType == "FT") "Apri fattura" else "Apri nota di credito")
}

private fun reprint(model: PosViewModel, detail: ReceiptDetail) = model.reprint(detail)

private fun showDialog(state: MutableState<Boolean>) = setDialogFlag(state, true)
/**
 * Dismissing and closing both clear the same flag, so they behave identically.
 */
private fun dismissDialog(state: MutableState<Boolean>) = setDialogFlag(state, false)
private fun closeDialog(state: MutableState<Boolean>) = setDialogFlag(state, false)

private fun voidReceiptAction(model: PosViewModel, detail: ReceiptDetail) = model.voidReceipt(detail)

@Composable
private fun VoidDialog(model: PosViewModel, detail: ReceiptDetail, function: () -> Unit) {
    val r = detail.receipt
    // The proposed reference and its editable fields are reset whenever another receipt is shown.
    val ref = remember(r.id) { model.proposedVoidRef(r) }
    // Each field is its own state seeded from ref, so edits change these states and leave ref
    // untouched.
    val znum = remember(r.id) { mutableStateOf(ref.z) }
    val num = remember(r.id) { mutableStateOf(ref.number) }
    val date = remember(r.id) { mutableStateOf(ref.date) }
    // Confirm gets the three state holders rather than their values; the outside-tap dismissal and
    // the dismiss button both run function.
    AlertDialog(
        onDismissRequest = function,
        confirmButton = { voidConfirm(model, detail, znum, num, date, function) },
        dismissButton = { voidDismiss(function) },
        title = {},
        text = { voidText(r, date, znum, num) },
    )
}
