/*
 * Shows the full detail of one recorded sale from a ReceiptDetail: a header with number, type and
 * timestamps, an editable note, item lines with their total prices, discounts, the grand total,
 * payments, change, a VAT summary and the action buttons. Every change and print goes through
 * PosViewModel. The composable itself keeps only two local flags, one for the note editor and one
 * for the void confirmation. The receipt fields choose what appears: a non-empty docType marks a
 * document registration, a non-blank fiscalNumber a commercial document, and otherwise the receipt
 * is non-fiscal. Voiding takes two steps: the Annulla button raises the confirmation, and only the
 * AlertDialog actually voids.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cytelin.pos.core.formatQty
import it.cytelin.pos.core.formatRate
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.isSubtotal
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats the epoch-millisecond timestamps as day/month/year with 24-hour time in the Italian
 * locale; it is used both for the creation time and the void time.
 */
private val fullFmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)

/**
 * Dettaglio completo di una registrazione, col prezzo TOTALE per riga.
 * Se è un documento commerciale, mostra anche gli estremi del fiscale agganciato.
 */
@Composable
internal fun DocumentDialog(model: PosViewModel, detail: ReceiptDetail, onClose: () -> Unit) {
    val r = detail.receipt
    val scheme = MaterialTheme.colorScheme
    // Drives the AlertDialog at the end of this function; remember keeps it across recompositions
    // but resets it when the dialog leaves composition.
    var confirm by remember { mutableStateOf(false) }
    Column(
        modifier = Modifier.padding(20.dp).verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // With an empty docType the title is the receipt number, otherwise the registration's
            // own label.
            Text(
                text = if (r.docType.isEmpty()) "Scontrino n. ${r.number}" else r.label,
                style = MaterialTheme.typography.titleLarge,
                modifier = Modifier.weight(1f)
            )
            if (r.voided) {
                Text("ANNULLATO", color = scheme.error, fontWeight = FontWeight.Bold)
            }
        }
        // The branches are checked in order, so a registration with a non-empty docType gets the
        // "Registrazione" heading even if it also carries a fiscal number.
        val head = when {
            r.docType.isNotEmpty() -> "Registrazione n. ${r.number} negli incassi\n"
            r.fiscalNumber.isNotBlank() -> "Documento commerciale ${fiscalRef(r)}\n"
            else -> "Documento non fiscale\n"
        }
        // Builds the date line, appends the label only when it is not blank, and adds a second
        // line with the void time only when voidedAt is non-null.
        val extra = buildString {
            append(fullFmt.format(Date(r.dateTime)))
            if (r.label.isNotBlank()) append("  ·  ${r.label}")
            r.voidedAt?.let { append("\nAnnullato il ${fullFmt.format(Date(it))}") }
        }
        Text(head + extra, color = scheme.onSurfaceVariant)

        // Nota dello scontrino, modificabile con un tocco.
        var editingNote by remember { mutableStateOf(false) }
        // The whole surface is clickable and opens NoteDialog; a null or blank note shows the
        // "Aggiungi nota" placeholder in the muted color.
        Surface(
            onClick = { editingNote = true },
            shape = RoundedCornerShape(10.dp),
            color = scheme.surfaceVariant
        ) {
            Row(verticalAlignment = Alignment.Top, modifier = Modifier.padding(10.dp)) {
                val note = r.note
                Text(
                    if (note.isNullOrBlank()) "Aggiungi nota" else note,
                    modifier = Modifier.weight(1f),
                    color = if (note.isNullOrBlank()) scheme.onSurfaceVariant else scheme.onSurface
                )
            }
        }
        if (editingNote) {
            // The saved text is handed to the model together with r.fiscalNumber, and onDismiss
            // just clears the local flag.
            NoteDialog(
                title = "Nota dello scontrino n. ${r.number}",
                initial = r.note,
                onDismiss = { editingNote = false },
                onSave = { model.setReceiptNote(r.fiscalNumber, it) }
            )
        }

        HorizontalDivider()

        // Voci con prezzo TOTALE a destra.
        detail.lines.forEach { ln ->
            if (isSubtotal(ln)) {
                // On a subtotal line, unitCents holds the running amount shown in bold, while
                // totalCents is used only in the discount row below.
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                    Text("SUBTOTALE", fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(ln.unitCents.toEuro(), fontWeight = FontWeight.Bold)
                }
                // The sign of discountCents picks the label: positive means "Sconto", negative
                // means "Maggiorazione", and zero shows no extra row.
                if (ln.discountCents != 0L) {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        Text(
                            if (ln.discountCents > 0) "   Sconto" else "   Maggiorazione",
                            modifier = Modifier.weight(1f)
                        )
                        Text(ln.totalCents.toEuro())
                    }
                }
            } else Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                // The fixed 36dp quantity column keeps descriptions aligned across lines.
                Text(formatQty(ln.qty), modifier = Modifier.width(36.dp), fontWeight = FontWeight.Bold)
                Column(modifier = Modifier.weight(1f)) {
                    Text((if (ln.isReturn) "RESO " else "") + ln.description)
                    // Collects the secondary details and drops the nulls. A quantity of 2.0 adds
                    // "2 × unit price", but exactly 1.0 leaves that part out. A blank note becomes
                    // null and disappears. A negative discountCents, for example -50, is shown as
                    // "maggiorazione" with the positive amount 50 cents, so no minus sign is
                    // printed.
                    val extra2 = listOfNotNull(
                        if (ln.qty != 1.0) "${formatQty(ln.qty)} × ${ln.unitCents.toEuro()}" else null,
                        "rep. ${ln.fiscalDeptNumber} · IVA ${formatRate(ln.vatRate)}",
                        ln.note.ifBlank { null },
                        if (ln.discountCents > 0) "sconto ${ln.discountCents.toEuro()}" else null,
                        if (ln.discountCents < 0) "maggiorazione ${(-ln.discountCents).toEuro()}" else null
                    ).joinToString("  ·  ")
                    Text(
                        extra2,
                        style = MaterialTheme.typography.labelMedium,
                        color = scheme.onSurfaceVariant
                    )
                }
                // The right column always shows the line total, not the unit price.
                Text(ln.totalCents.toEuro())
            }
        }

        HorizontalDivider()

        // Sconto sul totale (se non già nei subtotali) e totale in evidenza.
        if (r.discountCents != 0L && detail.lines.none { isSubtotal(it) }) {
            // A receipt-level discount row appears only when no line is a subtotal, because
            // subtotal rows already show their own discount and it would otherwise be shown twice.
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Text("Sconto sul totale", modifier = Modifier.weight(1f))
                Text("- ${r.discountCents.toEuro()}")
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
            Text(
                "TOTALE", modifier = Modifier.weight(1f), fontWeight = FontWeight.Bold
            )
            // A voided receipt keeps its total visible but struck through, in line with the
            // dialog's promise that it stays visible.
            Text(
                "€ ${r.totalCents.toEuro()}",
                fontWeight = FontWeight.Bold,
                fontSize = 24.sp,
                textDecoration = if (r.voided) TextDecoration.LineThrough else TextDecoration.None
            )
        }
        // One row per payment; the reference line is added only when ref is not blank.
        detail.payments.forEach { p ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(p.method)
                    if (p.ref.isNotBlank()) Text(
                        p.ref,
                        style = MaterialTheme.typography.labelMedium,
                        color = scheme.onSurfaceVariant
                    )
                }
                Text(p.amountCents.toEuro())
            }
        }
        // Change is shown only when it is strictly positive.
        if (r.changeCents > 0) Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier.fillMaxWidth()
        ) {
            Text("Resto", modifier = Modifier.weight(1f))
            Text(r.changeCents.toEuro())
        }

        // Riepilogo IVA.
        model.receiptVat(detail).forEach { v ->
            Text(
                "IVA ${formatRate(v.rate)}: imponibile ${v.net.toEuro()}, imposta ${v.vat.toEuro()}",
                style = MaterialTheme.typography.labelMedium,
                color = scheme.onSurfaceVariant
            )
        }

        Spacer(Modifier.height(8.dp))

        // Ristampa della ricevuta.
        if (!r.voided && r.docType.isEmpty()) {
            // Reprint is offered only for non-voided plain receipts. The label depends on whether
            // a fiscal number exists: without one, it prints a customer copy.
            TextButton(
                onClick = { model.reprint(detail) },
                contentPadding = PaddingValues(horizontal = 0.dp)
            ) {
                Text(
                    if (r.fiscalNumber.isBlank()) "Stampa copia cliente"
                    else "Ristampa ricevuta ${fiscalRef(r)}"
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            OutlinedButton(
                onClick = onClose, modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
            ) { Text("Chiudi") }
            // A document registration prints itself as PDF with a wider button (weight 1.4); a
            // plain receipt prints whatever fiscalDocFor(detail) returns.
            if (r.docType.isNotEmpty()) {
                Button(
                    onClick = { model.printDocumentPdf(r) }, modifier = Modifier
                        .weight(1.4f)
                        .height(48.dp)
                ) { Text("Scarica PDF") }
            } else {
                OutlinedButton(
                    onClick = { model.printDocumentPdf(fiscalDocFor(detail)) }, modifier = Modifier
                        .weight(1f)
                        .height(48.dp)
                ) { Text("PDF") }
            }
            // Same condition as reprint: only non-voided receipts with an empty docType can be
            // voided.
            if (!r.voided && r.docType.isEmpty()) {
                Button(
                    onClick = { confirm = true }, modifier = Modifier
                        .weight(1f)
                        .height(48.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = scheme.error, contentColor = scheme.onError
                    )
                ) { Text("Annulla") }
            }
        }
    }
    if (confirm) {
        // Dismissing or pressing "Indietro" only clears the flag. Confirming voids by r.id and
        // then calls onClose, so the whole detail closes instead of showing the updated state.
        AlertDialog(
            onDismissRequest = { confirm = false },
            title = { Text("Annullare questa registrazione?") },
            text = {
                Text(
                    "La registrazione resta visibile e marcata come annullata.",
                    fontWeight = FontWeight.SemiBold
                )
            },
            dismissButton = {
                TextButton(onClick = { confirm = false }) { Text("Indietro") }
            },
            confirmButton = {
                Button(onClick = { model.voidRegistration(r.id); onClose() }) {
                    Text("Annulla")
                }
            }
        )
    }
}
