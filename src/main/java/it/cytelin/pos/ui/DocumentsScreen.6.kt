/*
 * Builds the dialog parts for voiding a receipt, plus a check of whether a typed amount equals a
 * receipt total. The content composable edits three caller-held text states (closure, document
 * number, date), and the confirm button reads the same states into a PosViewModel.VoidRef. The
 * caller must create those states once and pass the same objects to both composables, or the
 * button will send stale or empty values.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.cytelin.pos.core.parseAmountToCents
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Receipt

// Only a query with a decimal separator is read as an amount and compared with the total.
private fun amountMatches(totalCents: Long, q: String): Boolean {
    // Removes the euro sign and outer spaces, so "€ 12,50" becomes "12,50" before parsing.
    val raw = q.replace("€", "").trim()
    if (raw.isEmpty()) return false
    val withSep = raw.any { it == ',' || it == '.' }
    if (withSep) {
        val c = parseAmountToCents(raw)
        // A query that parseAmountToCents cannot read gives null and so never matches.
        return c != null && c == totalCents
    }
    // Plain digits such as "12" stay unmatched here, leaving them for other kinds of search.
    return false
}

@Composable
private fun VoidDialogContent(
    rec: Receipt,
    s: MutableState<String>,
    targetZ: MutableState<String>,
    targetDoc: MutableState<String>,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(
            "Scontrino n. ${rec.number} di € ${toEuro(rec.totalCents)}. " +
                "La stampante emetterà il documento di annullo riferito a:",
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The closure and document fields keep only digits, but unlike the date they have no
            // length cap.
            Field(
                "Chiusura (Z)",
                targetZ.value,
                { targetZ.value = it.filter(Char::isDigit) },
                Modifier.weight(1f),
                keyboardType = KeyboardType.Number,
            )
            Field(
                "Numero doc.",
                targetDoc.value,
                { targetDoc.value = it.filter(Char::isDigit) },
                Modifier.weight(1f),
                keyboardType = KeyboardType.Number,
            )
        }
        Field(
            "Data (ggmmaaaa)",
            s.value,
            { s.value = it.filter(Char::isDigit).take(8) },
            keyboardType = KeyboardType.Number,
        )
        Text(
            "Devono coincidere con \"DOCUMENTO N. chiusura-numero\" stampato sullo scontrino originale.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

@Composable
private fun VoidDialogConfirmButton(
    vm: PosViewModel,
    detail: ReceiptDetail,
    s: MutableState<String>,
    targetZ: MutableState<String>,
    targetDoc: MutableState<String>,
    dismiss: () -> Unit,
) {
    // The three strings go to voidReceipt as typed, with no check here, so empty fields pass
    // through unchanged.
    TextButton(
        onClick = {
            vm.voidReceipt(
                detail,
                PosViewModel.VoidRef(
                    targetZ.value,
                    targetDoc.value,
                    s.value,
                ),
            )
            dismiss()
        },
    ) { Text("Annulla scontrino") }
}

@Composable
private fun VoidDialogCancelButton(dismiss: () -> Unit) {
    TextButton(onClick = dismiss) { Text("Indietro") }
}
