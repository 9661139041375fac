/*
 * Compose helpers for editing catalog products: a multi-choice picker over id/name pairs, an image
 * row with upload and removal, a cached thumbnail, and caps for description text. The picker edits
 * a provisional copy in a dialog and reports it through its callback only on confirm. ImageRow
 * launches the system content picker, uploads the chosen file through the view model and passes
 * the returned hash back, while ImageThumb draws it from the application's image cache. Both image
 * composables check the hash with Sync.isImageHash, so a hash that fails that check shows only an
 * empty placeholder box.
 */
package it.cytelin.pos.ui

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import it.cytelin.pos.PosApp
import it.cytelin.pos.core.Sync
import kotlinx.coroutines.launch

const val FROM_PORTAL_HINT =
    "Si cambia dal front office (serve un portale più recente per cambiarlo da qui)."

@Composable
private fun SmallHint(text: String) {
    Text(
        text,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall
    )
}

/**
 * Selettore a scelta multipla per coppie (id → nome). Il bottone è attivo solo se [enabled] e ci sono
 * opzioni da scegliere; sotto al bottone un riepilogo dei nomi scelti. Gli id selezionati che non sono
 * nella lista non hanno nome da mostrare e non compaiono nel riepilogo.
 */
@Composable
fun IdsPicker(
    title: String,
    options: List<Pair<String, String>>,
    selected: List<String>,
    enabled: Boolean,
    onChange: (List<String>) -> Unit
) {
    var dialogOpen by remember { mutableStateOf(false) }
    // If options repeat an id, toMap keeps the last name given for it.
    val byId = options.toMap()

    val names = selected.mapNotNull { byId[it] }
    // The button shows a count, not names. With options a and b and selected [a, b, x], x has no
    // name, so the summary is "2" and the hint below lists the two names.
    val summary = if (names.isEmpty()) "nessuna" else names.size.toString()

    Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // With no options the button is disabled, so the dialog never opens onto an empty list.
        OutlinedButton(
            onClick = { dialogOpen = true },
            enabled = enabled && options.isNotEmpty(),
            modifier = Modifier.fillMaxWidth()
        ) { Text("$title: $summary", maxLines = 1) }
        if (names.isNotEmpty()) SmallHint(names.joinToString(", "))
        if (options.isEmpty()) SmallHint("Nessuna da scegliere.")
    }

    if (dialogOpen) {
        // La scelta provvisoria riparte dalla selezione corrente a ogni apertura del dialogo.
        var pending by remember { mutableStateOf(selected) }
        // Only OK passes pending to onChange. Closing the dialog or pressing Annulla drops it, and
        // the next opening starts again from selected.
        AlertDialog(
            onDismissRequest = { dialogOpen = false },
            title = { Text(title) },
            text = {
                Column(Modifier.verticalScroll(rememberScrollState())) {
                    for ((id, name) in options) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable { pending = if (id in pending) pending - id else pending + id }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Checkbox(
                                checked = id in pending,
                                onCheckedChange = { pending = if (id in pending) pending - id else pending + id }
                            )
                            Text(name)
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    onChange(pending.distinct())
                    dialogOpen = false
                }) { Text("OK") }
            },
            dismissButton = { TextButton(onClick = { dialogOpen = false }) { Text("Annulla") } }
        )
    }
}

/**
 * Riga immagine del prodotto: miniatura e stato. Con [editable] il tap sul bottone apre il selettore e
 * carica l'immagine scelta, passando il nuovo hash a [onChange]; "" rimuove l'immagine.
 */
@Composable
fun ImageRow(
    vm: PosViewModel,
    hash: String,
    editable: Boolean,
    onChange: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    var busy by remember { mutableStateOf(false) }
    // GetContent yields null when the user backs out of the picker, and then nothing is uploaded.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            // The upload runs in this composition's scope. While it runs, busy disables the button
            // and shows the loading text. A null result from uploadImage leaves the current hash
            // unchanged.
            scope.launch {
                busy = true
                vm.uploadImage(uri, "product")?.let(onChange)
                busy = false
            }
        }
    }
    val isImage = Sync.isImageHash(hash)
    Row(
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        ImageThumb(hash = hash)
        Text(if (busy) "Caricamento…" else if (isImage) "Immagine" else "Nessuna immagine", Modifier.weight(1f))
        if (editable) {
            OutlinedButton(onClick = { picker.launch("image/*") }, enabled = !busy) {
                Text(if (isImage) "Cambia" else "Carica")
            }
            if (isImage) TextButton(onClick = { onChange("") }) { Text("Rimuovi") }
        }
    }
}

@Composable
fun ImageThumb(hash: String) {
    val shape = RoundedCornerShape(8.dp)
    // The same 64×48 rounded box with the surfaceVariant background serves as both placeholder and
    // frame.
    val box = Modifier.size(64.dp, 48.dp).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant)
    if (!Sync.isImageHash(hash)) {
        Box(box)
        return
    }
    // The cast requires the application object to be a PosApp.
    val app = LocalContext.current.applicationContext as PosApp
    val cache = app.images
    // Ricarica la miniatura quando cambia l'hash o la revisione della cache.
    val version by cache.revision.collectAsState()
    // produceState restarts its loader whenever hash or the cache revision changes. Until the
    // bitmap arrives, or if the cache returns null, the box shows only its background.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, hash, version) {
        value = cache.bitmap(hash, 160)?.asImageBitmap()
    }
    Box(box, contentAlignment = Alignment.TopStart) {
        bitmap?.let {
            Image(it, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** Al massimo 5 righe e 300 caratteri. */
fun limitDescription(text: String): String {
    // Carriage returns are removed so that CRLF text splits on \n alone; "a\r\nb" becomes "a\nb",
    // two lines.
    val s = text.replace("\r", "")
    val ls = s.split('\n')
    // Lines are cut first, then characters. Seven lines of 100 characters keep five lines, 500
    // characters plus 4 newlines, which is 504 and then cut to 300. The cut can end mid-line.
    val lim = ls.take(5).joinToString("\n")
    return lim.take(300)
}

/** Limita la descrizione a 5 righe / 300 caratteri e toglie gli spazi ai bordi. */
fun cleanDescription(text: String): String = limitDescription(text).trim()
