/*
 * Collects one or more payments against an order total in a modal dialog and hands them to the
 * view model to be recorded. Each press of a method button turns the typed amount, or the whole
 * residue, into a PayRow kept in a local state list. The applied, remaining and change figures are
 * recomputed from that list on every recomposition. Confirmation is enabled only once the residue
 * is exactly zero; the rows are then grouped into per-method legs and passed to one of three
 * view-model entry points, which report back through a callback that clears the saving flag. The
 * dialog also edits the order's receipt note and the courtesy-receipt flag directly on the view
 * model.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import it.cytelin.pos.core.parseAmountToCents
import it.cytelin.pos.core.toEuro

/**
 * total is in cents, like every amount here; quotas takes precedence over separate when both are
 * true, and onDismiss runs both on cancel and after a successful payment.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun PaymentDialog(
    vm: PosViewModel,
    total: Long,
    label: String,
    quotas: Boolean = false,
    separate: Boolean = false,
    onDismiss: () -> Unit,
) {
    // Settings supply integerCents for parsing the typed amount and the posOn/posPaused flags for
    // the warning banner.
    val settings by vm.settings.collectAsState()
    var amount by remember { mutableStateOf("") }
    var error by remember { mutableStateOf("") }
    // True from the moment confirmation is sent until the view model's callback runs; it disables
    // the confirm button so a second press cannot start another payment.
    var saving by remember { mutableStateOf(false) }
    // each payment: (method, applied, given) — given > applied = cash change
    val payments = remember { mutableStateListOf<PayRow>() }
    // These values are derived from the state list rather than stored, so removing a row
    // immediately restores the residue and the change.
    val applied = payments.sumOf { it.applied }
    // Never negative, since add caps each applied amount at the residue at the time of the press.
    val remaining = total - applied
    // Only rows where given exceeds applied contribute, and add allows that only for cash, so this
    // is the change to hand back.
    val change = payments.sumOf { it.given - it.applied }

    // Validates the amount field and appends one payment row for the pressed method; on any error
    // the list and the field are left unchanged and the message goes to error.
    fun add(method: String) {
        error = ""
        if (remaining <= 0) {
            error = "Il conto è già saldato"
            return
        }
        // When parseAmountToCents returns null, the whole residue is taken, so pressing a method
        // with the field left empty settles the bill in one row.
        val given = parseAmountToCents(amount, settings.integerCents) ?: remaining
        if (given <= 0) {
            error = "Importo non valido"
            return
        }
        // Worked example: total 2500 and a card row of 1000 leave 1500; an amount parsed as 2000
        // with Contanti gives given 2000 and applied 1500, so remaining drops to 0 and change
        // becomes 500.
        val ap = minOf(given, remaining)
        // Overpayment is accepted only when the method string equals "Contanti"; the same 2000 on
        // any other method with 1500 remaining is rejected rather than capped.
        if (given > remaining && method != "Contanti") {
            error = "Solo i contanti possono superare l'importo da pagare"
            return
        }
        payments += PayRow(method, ap, given)
        // Clearing the field makes the next press default to the new residue.
        amount = ""
    }

    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxWidth(0.94f).widthIn(max = 560.dp),
            shape = RoundedCornerShape(18.dp),
        ) {
            Column(
                Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text("Pagamento" + if (label.isBlank()) "" else " · $label", style = MaterialTheme.typography.titleLarge)
                Row(Modifier.fillMaxWidth()) {
                    Text("Totale conto", Modifier.weight(1f))
                    Text("€ ${total.toEuro()}", fontWeight = FontWeight.Bold)
                }
                // free-text note attached to the current order
                var noteDialog by remember { mutableStateOf(false) }
                // The order is observed here so the note button's text follows the note saved
                // through vm.receiptNote.
                val order by vm.order.collectAsState()
                val receiptNote = order?.receiptNote ?: ""
                TextButton(onClick = { noteDialog = true }, contentPadding = PaddingValues(horizontal = 0.dp)) {
                    Text(
                        if (receiptNote.isBlank()) "+ Aggiungi una nota (non stampata)"
                        else "Nota: $receiptNote",
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                    )
                }
                // On save the note is written straight to vm.receiptNote, not kept in this
                // dialog's state.
                if (noteDialog) NoteDialog(
                    title = "Nota dello scontrino",
                    initial = receiptNote, onDismiss = { noteDialog = false },
                    onSave = { vm.receiptNote = it },
                )

                // courtesy receipt toggle: printed after the receipt, without prices
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("Scontrino di cortesia")
                        Text("Stampato dopo lo scontrino: articoli senza prezzi e codice per resi e cambi",
                            color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                    }
                    // Bound directly to vm.courtesyNext, so the switch shows and changes
                    // view-model state instead of a local copy.
                    Switch(vm.courtesyNext, onCheckedChange = { vm.courtesyNext = it })
                }
                Surface(shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                    Row(Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        // SALDATO needs at least one row, so a zero total with no payments still
                        // reads DA PAGARE even though confirmation is enabled.
                        Text(
                            if (remaining == 0L && payments.isNotEmpty()) "SALDATO" else "DA PAGARE",
                            Modifier.weight(1f), fontWeight = FontWeight.Bold,
                        )
                        Text("€ ${remaining.toEuro()}", fontSize = 30.sp, fontWeight = FontWeight.Bold)
                    }
                }
                Field("Importo (vuoto = tutto il residuo)", amount, { amount = it },
                    keyboardType = KeyboardType.Decimal)
                // POS is on but paused → tell the cashier card payments
                // need manual entry on the terminal (long-press the card button to resume)
                if (settings.posOn && settings.posPaused) {
                    // The banner appears only when posOn and posPaused are both set; it changes
                    // nothing in add or in confirmation.
                    Surface(
                        shape = RoundedCornerShape(10.dp),
                        color = MaterialTheme.colorScheme.errorContainer,
                    ) {
                        Text(
                            "Scambio importo con il POS sospeso: i pagamenti con carta vanno digitati a mano sul terminale. " +
                                "Per riattivarlo: tocco lungo su Carta.",
                            Modifier.fillMaxWidth().padding(10.dp),
                            color = MaterialTheme.colorScheme.onErrorContainer,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                Text(
                    "Pagamento misto: scrivi l'importo e premi il metodo (es. 10 › Carta di credito), " +
                        "poi premi Contanti per il resto. Esce un solo scontrino con tutti i pagamenti.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // One button per entry of PayMethod.all; its text is the exact string passed
                    // to add, so the cash-overpayment rule applies only to an entry equal to
                    // "Contanti".
                    PayMethod.all.forEach { m ->
                        FilledTonalButton(onClick = { add(m) }, modifier = Modifier.height(48.dp)) { Text(m) }
                    }
                }
                if (error.isNotEmpty()) Text(error, color = MaterialTheme.colorScheme.error)

                // Rows are listed in insertion order and show given, not applied, so a cash row
                // shows the sum actually tendered.
                payments.forEachIndexed { i, p ->
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text(p.method, Modifier.weight(1f))
                        Text("€ ${p.given.toEuro()}", fontWeight = FontWeight.Bold)
                        // Removing by index makes remaining and change recompute on the next
                        // recomposition.
                        IconButton(onClick = { payments.removeAt(i) }) { Icon(Icons.Default.Close, "rimuovi") }
                    }
                }
                // Shown only when some cash row was tendered above the amount it applied.
                if (change > 0) {
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Text("RESTO", Modifier.weight(1f), color = MaterialTheme.colorScheme.secondary, fontWeight = FontWeight.Bold)
                        Text("€ ${change.toEuro()}", color = MaterialTheme.colorScheme.secondary, fontSize = 26.sp, fontWeight = FontWeight.Bold)
                    }
                }

                // A zero total can be confirmed with no rows; otherwise the residue must be
                // exactly zero.
                val canConfirm = !saving && remaining == 0L && (payments.isNotEmpty() || total == 0L)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    OutlinedButton(onClick = onDismiss, modifier = Modifier.weight(1f).height(52.dp)) { Text("Annulla") }
                    Button(
                        onClick = {
                            error = ""
                            val legs = payments.groupBy { it.method }
                                .map { (m, rows) -> m to rows.sumOf { it.applied } }
                            saving = true
                            val done: (Boolean, String?) -> Unit = { ok, msg ->
                                saving = false
                                if (ok) onDismiss() else error = msg ?: "Errore"
                            }
                            when {
                                // Rows of the same method are merged first: two Contanti rows
                                // applying 500 and 700 become the single leg ("Contanti", 1200).
                                // Change travels separately because legs carry applied amounts
                                // only.
                                quotas -> vm.payQuotas(legs, change, done)
                                separate -> vm.paySeparate(legs, change, done)
                                else -> vm.pay(legs, change, 1, done)
                            }
                        },
                        modifier = Modifier.weight(1.4f).height(52.dp),
                        enabled = canConfirm,
                    ) {
                        // The label stays on the printing text until done runs; on failure the
                        // view model's message, or "Errore" when it is null, appears in the error
                        // line and the rows remain for a retry.
                        Text(if (saving) "Stampa in corso…" else "Conferma incasso", fontWeight = FontWeight.Bold)
                    }
                }
            }
        }
    }
}

/** Una riga di pagamento: metodo, importo imputato al conto e importo consegnato. */
data class PayRow(val method: String, val applied: Long, val given: Long)

/** Metodi di pagamento della cassa; "Contanti" è il solo che ammette il resto. */
object PayMethod {
    val all = listOf("Contanti", "Bancomat", "Carta di credito", "Buoni pasto", "Altro")
}
