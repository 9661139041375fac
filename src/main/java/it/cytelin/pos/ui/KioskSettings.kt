/*
 * Builds the kiosk sections of the settings screen as composables that read string values through
 * v and write each change through set with a key and a value. KioskLayoutSettings shows the name
 * field, then KioskThemeSettings, then KioskImagesSettings. The theme section parses one
 * "kiosk_theme" string, changes a slot and writes the whole serialized theme back. The images
 * section uploads a picked file and stores the hash it gets back. Local state holds only text
 * being typed, the loaded proposals and the busy flag, and it is reseeded when its remember key
 * changes.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package it.cytelin.pos.ui

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cytelin.pos.PosApp
import it.cytelin.pos.core.KioskTheme
import it.cytelin.pos.core.PriceLists
import it.cytelin.pos.core.Sync
import it.cytelin.pos.core.Upsell
import it.cytelin.pos.data.K
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@Composable private fun KHint(s: String) = Text(s, style = MaterialTheme.typography.bodySmall,
    color = MaterialTheme.colorScheme.onSurfaceVariant)

/**
 * Lays out a switch row: the text column takes all the free width, so the switch sits at the right
 * edge, and an empty hint adds no second line.
 */
@Composable private fun KSwitch(title: String, hint: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(title); if (hint.isNotEmpty()) KHint(hint)
        }
        Switch(checked, onChange)
    }
}

/**
 * Shows one FilterChip per (stored value, display text) pair and selects the chip whose value
 * equals value. If no pair matches, no chip is selected. A tap only reports the value through
 * onChange, and the selection follows once value changes.
 */
@Composable private fun KChoices(
    label: String, options: List<Pair<String, String>>, value: String, onChange: (String) -> Unit
) {
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(label)
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Inside the loop, label is the pair's display text and shadows the parameter of the
            // same name.
            options.forEach { (v, label) ->
                FilterChip(selected = value == v, onClick = { onChange(v) }, label = { Text(label) })
            }
        }
    }
}

/** "Generale": il blocco del totem nell'app. */
@Composable fun KioskGeneralSettings(v: (String) -> String, set: (String, String) -> Unit) {
    SectionTitle("Totem")
    // The switch is on only when the value is exactly "1", and a toggle stores "1" or "0".
    KSwitch("Blocca il totem nell'app",
        "Il cliente non può uscire dall'app. Per il blocco senza conferme vedi le istruzioni nel manuale.",
        v(K.KIOSK_LOCK) == "1") { set(K.KIOSK_LOCK, if (it) "1" else "0") }
}

/**
 * "Vendita": il listino dei prezzi, i secondi senza tocchi prima di
 * ricominciare, la comanda, la prova senza POS, il numero d'ordine e il
 * messaggio dopo il pagamento.
 */
@Composable fun KioskSaleSettings(model: PosViewModel, v: (String) -> String, set: (String, String) -> Unit) {
    SectionTitle("Vendita sul totem")
    // Si sceglie solo fra i listini accesi.
    val lists = PriceLists.enabled(v)
    // The selected chip is whatever PriceLists.effective returns for the stored price_list number,
    // taken as 1 when it is empty or not a number, checked against the enabled lists.
    KChoices("Listino dei prezzi del totem",
        lists.map { it.toString() to PriceLists.label(it, v) },
        PriceLists.effective(v(K.PRICE_LIST).toIntOrNull() ?: 1, lists).toString()
    ) { set(K.PRICE_LIST, it) }
    KHint("Prezzo vuoto in un listino diverso dal primo = si usa quello del primo listino. "+
            "Nomi e listini accesi si cambiano dal front office.")
    // The field text is seeded once from kiosk_timeout clamped to 20..600: missing or non-numeric
    // gives 60, 5 gives 20 and 900 gives 600. remember has no key, so a later change made
    // elsewhere does not reseed it.
    var secs by remember { mutableStateOf((v(K.KIOSK_TIMEOUT).toIntOrNull() ?: 60).coerceIn(20, 600).toString()) }
    // Each edit keeps digits only, at most three, and saves only values in 20..600. While "45" is
    // typed, the "4" is shown but not saved, so the stored value stays the last valid one.
    Field("Secondi senza tocchi prima di ricominciare (20-600)", secs,
        { t -> secs = t.filter(Char::isDigit).take(3); secs.toIntOrNull()?.takeIf { it in 20..600 }?.let { set(K.KIOSK_TIMEOUT, "$it") } },
        keyboardType = KeyboardType.Number)
    // Unlike the other switches, this one is on unless the value is exactly "0", so an empty value
    // reads as on.
    KSwitch("Comanda dopo lo scontrino",
        "Sulle stampanti dei centri di produzione dei prodotti (scheda Stampanti e comande, Archivi).",
        v(K.KIOSK_KITCHEN) != "0") { set(K.KIOSK_KITCHEN, if (it) "1" else "0") }
    // On only for exactly "1".
    KSwitch("Prova senza POS",
        "Solo per provare: se il POS non è configurato il totem chiude l'ordine senza carta.",
        v("kiosk_demo") == "1") { set("kiosk_demo", if (it) "1" else "0") }

    // Numero d'ordine: l'ultimo conta solo se è di oggi.
    SectionTitle("Numero d'ordine")
    // Today's date in the default time zone, compared with kiosk_order_day as a plain string.
    val today = SimpleDateFormat("yyyyMMdd", Locale.ITALY).format(Date())
    val lastDay = v(K.KIOSK_ORDER_DAY)
    // The last number counts only when kiosk_order_day equals today and kiosk_order_no parses. If
    // the day holds yesterday's date and the number is 27, lastToday is 0 and the hint says
    // "nessuno".
    val lastNo = if (lastDay == today) v(K.KIOSK_ORDER_NO).toIntOrNull() else null
    val lastToday = if (lastDay == today && lastNo != null) lastNo else 0
    KHint("Riparte da 1 ogni giorno e dopo la chiusura fatta dal totem. "+
            "Ultimo numero di oggi: "+(if (lastToday == 0) "nessuno" else "$lastToday")+".")
    // The suffix is cut to its first four characters on every edit.
    Field("Suffisso (es. K = \"27 K\")", v(K.KIOSK_SUFFIX), { set(K.KIOSK_SUFFIX, it.take(4)) })
    // The reset is done by the view model. The hint above shows whatever the two order keys hold
    // at the next recomposition.
    OutlinedButton({ model.resetKioskOrderNo() }) {
        Text("Riparti da 1 (adesso)")
    }

    // Il messaggio si cambia da qui solo se il catalogo lo gestisce il dispositivo.
    val hasPortal by model.deviceCatalog.collectAsState()
    SectionTitle("Messaggio dopo il pagamento")
    // deviceCatalog is collected as state, so the field and the hint swap as soon as the flow
    // emits.
    if (hasPortal) {
        // Al massimo 3 righe e 150 caratteri.
        val clean = v(K.KIOSK_DONE_MSG)
        // The field shows the stored value directly, so the text is cleaned as it is typed. Each
        // edit drops carriage returns, keeps three lines, caps the text at 150 characters and
        // trims leading whitespace. For five pasted lines of 60 characters, the three kept lines
        // make 182 characters, and the cut at 150 falls 28 characters into the third line.
        Field("Sotto il numero d'ordine (vuoto = quello di serie)", clean,
            { set(K.KIOSK_DONE_MSG, it.replace("\r", "").lines().take(3).joinToString("\n").take(150).trimStart()) },
            singleLine = false)
        KHint("Di serie: \"Prendi lo scontrino qui sotto e aspetta che il numero venga chiamato al banco.\", "+
                "tradotto nella lingua scelta dal cliente. Il tuo messaggio si vede uguale in tutte le lingue. "+
                "Vale per tutti i totem del locale.")
    } else KHint(FROM_PORTAL_HINT)
}

/** "Grafica": il nome sul totem, i colori, il logo e le foto del benvenuto. */
@Composable fun KioskLayoutSettings(model: PosViewModel, v: (String) -> String, set: (String, String) -> Unit) {
    val company = v(K.COMPANY_NAME)
    // Il nome vuoto si presenta con la ragione sociale, che si mostra nell'etichetta.
    SectionTitle("Nome sul totem")
    // The label names the company fallback only when company_name isn't blank. Each edit turns
    // newlines into spaces, caps the name at 40 characters and trims leading whitespace.
    Field(
        "Nome (vuoto = ragione sociale"+(if (company.isNotBlank()) ": $company" else "")+")",
        v(K.KIOSK_NAME),
        { set(K.KIOSK_NAME, it.replace('\n', ' ').take(40).trimStart()) })
    KHint("Nel benvenuto e nella barra del menu. Vale per tutti i totem del locale.")
    // Colours come first, then the logo and photos, in that order on the screen.
    KioskThemeSettings(model, v, set)
    KioskImagesSettings(model, v, set)
}

/**
 * I sei colori del totem: combinazioni pronte, proposte dal logo o codici
 * scritti a mano. I colori che si leggono male si segnalano e l'anteprima
 * mostra subito il risultato.
 */
@Composable private fun KioskThemeSettings(model: PosViewModel, v: (String) -> String, set: (String, String) -> Unit) {
    // The theme is parsed again on every recomposition. Each edit writes a full theme, so the
    // slots not being edited are copied from this parse.
    val theme = KioskTheme.parse(v(K.KIOSK_THEME))
    SectionTitle("Colori del totem")

    Text("Combinazioni pronte", fontWeight = FontWeight.Bold)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // A preset button overwrites the whole kiosk_theme value with the preset's format().
        KioskTheme.PRESETS.forEach { (name, preset) ->
            ThemeButton(name, preset) { set(K.KIOSK_THEME, preset.format()) }
        }
    }

    // The value is trimmed here, and LogoProposals draws nothing unless it passes
    // Sync.isImageHash.
    val logoHash = v(K.KIOSK_LOGO).trim()
    LogoProposals(logoHash) { set(K.KIOSK_THEME, it.format()) }

    Text("I sei colori (codice, es. #CC3D1A)", fontWeight = FontWeight.Bold)
    // Indici dei colori che fanno parte di una coppia poco leggibile.
    val flagged = theme.checks().filter { (_, fg, bg) -> !KioskTheme.readable(fg, bg) }.map { it.first }.toSet()
    // checks() yields triples of slot index, foreground and background. A slot is flagged when any
    // pair it leads fails KioskTheme.readable.
    KioskTheme.SLOT_NAMES.forEachIndexed { i, name ->
        val current = theme.slots[i]
        // Il testo del campo mentre si scrive; riparte dal colore salvato quando questo cambia.
        var text by remember(current) { mutableStateOf(KioskTheme.hex(current)) }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)).background(Color(current))
                .border(1.dp, Color(0x33000000), RoundedCornerShape(10.dp)))
            Spacer(Modifier.width(12.dp))
            // The text is cut to seven characters, the length of a code such as #CC3D1A, and saved
            // only when parseHex accepts it; otherwise only the field changes. A successful save
            // changes current, and because text is remembered on current, the field is reseeded
            // with KioskTheme.hex of the saved colour.
            Field(name, text, { nuovo ->
                text = nuovo.take(7)
                KioskTheme.parseHex(text)?.let { set(K.KIOSK_THEME, theme.withSlot(i, it).format()) }
            }, Modifier.weight(1f))
            if (i in flagged) { Spacer(Modifier.width(8.dp)); Text("Poco leggibile",
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.labelMedium) }
        }
    }
    // Writes an empty kiosk_theme, and KioskTheme.parse decides what the section then shows.
    TextButton({ set(K.KIOSK_THEME, "") }) { Text("Togli i colori e usa quelli di sempre") }
    KHint("Il testo sui pulsanti scuri e sulla barra del carrello diventa bianco o nero da solo.")

    // Nel riquadro dell'anteprima: il nome del totem, altrimenti la ragione sociale.
    val name = v(K.KIOSK_NAME).ifBlank { v(K.COMPANY_NAME) }.ifBlank { "Benvenuto" }
    // The preview name falls back from kiosk_name to company_name to "Benvenuto", skipping each
    // blank value.
    ThemePreview(theme, name)
}

/** Un pulsante di una combinazione di colori: i suoi colori e il nome. */
@Composable private fun ThemeButton(name: String, theme: KioskTheme, onClick: () -> Unit) {
    // Draws one small circle per slot, in slot order, followed by the name.
    OutlinedButton(onClick) {
        theme.slots.forEach {
            Box(Modifier.size(16.dp).clip(CircleShape).background(Color(it))
                .border(1.dp, Color(0x33000000), CircleShape))
            Spacer(Modifier.width(2.dp))
        }
        Spacer(Modifier.width(6.dp))
        Text(name)
    }
}

/**
 * Le combinazioni di colori ricavate dal logo caricato. Il calcolo parte
 * solo premendo il pulsante.
 */
@Composable private fun LogoProposals(hash: String, onPick: (KioskTheme) -> Unit) {
    // Nothing is composed, not even the button, unless the hash is a valid image hash.
    if (!Sync.isImageHash(hash)) return
    // The application context must be a PosApp for this cast to succeed.
    val images = (LocalContext.current.applicationContext as PosApp).images
    val scope = rememberCoroutineScope()
    // Both states are remembered on the hash, so a new logo clears earlier proposals and the
    // failure hint.
    var themes by remember(hash) { mutableStateOf<List<Pair<String, KioskTheme>>?>(null) }
    var failed by remember(hash) { mutableStateOf(false) }
    // Each press runs images.fresh and KioskTheme.schemes in the composition's scope. A null
    // bitmap or a null result sets failed, and a result clears it and replaces themes.
    OutlinedButton({ scope.launch {
        val bitmap = images.fresh(hash)
        val result = bitmap?.let { KioskTheme.schemes(it) }
        failed = result == null
        if (result != null) themes = result
    } }) { Text("Colori dal logo sul locale") }
    // Un tentativo senza proposte lascia un indizio, non il pulsante muto.
    if (failed) KHint("Il logo non è ancora scaricato: riprova fra poco.")
    // Proposals appear only after a successful press; until then themes is null and nothing is
    // drawn.
    themes?.let { list ->
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // A pick hands the theme to the caller, which writes its format() to kiosk_theme.
            list.forEach { (name, theme) -> ThemeButton("Usa: $name", theme) { onPick(theme) } }
        }
    }
}

/**
 * Anteprima del totem col tema scelto: intestazione, due prodotti e la barra
 * del carrello, ognuno coi suoi colori.
 */
@Composable private fun ThemePreview(theme: KioskTheme, name: String) {
    // Fixed 240 by 380 frame filled with the ground colour, so every slot is seen in its place.
    Column(
        Modifier.width(240.dp).height(380.dp).clip(RoundedCornerShape(18.dp))
            .background(Color(theme.ground)).border(4.dp, Color(0xFF17201C), RoundedCornerShape(18.dp)),
    ) {
        // The header uses the accent colour with onAccent text, so the name and the three lines
        // test that pair.
        Column(
            Modifier.fillMaxWidth().height(170.dp)
                .clip(RoundedCornerShape(0.dp, 0.dp, 16.dp, 16.dp))
                .background(Color(theme.accent)).padding(14.dp),
        ) {
            Text(name, color = Color(theme.onAccent), fontSize = 12.sp,
                fontWeight = FontWeight.Bold, maxLines = 1)
            Spacer(Modifier.height(8.dp))
            Text("Ordina.\nPaga.\nRitira.", color = Color(theme.onAccent),
                fontSize = 28.sp, fontWeight = FontWeight.ExtraBold, lineHeight = 26.sp)
        }
        // Two cards in the card colour with ink text, each with an accent placeholder at 16%
        // alpha.
        Row(Modifier.weight(1f).padding(12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            repeat(2) {
                Column(Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(Color(theme.card)).padding(8.dp)) {
                    Box(Modifier.fillMaxWidth().height(50.dp).clip(RoundedCornerShape(8.dp))
                        .background(Color(theme.accent).copy(alpha = 0.16f)))
                    Text("Prodotto", color = Color(theme.ink), fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold)
                    Text("8,50 €", color = Color(theme.ink), fontSize = 12.sp,
                        fontWeight = FontWeight.ExtraBold)
                }
            }
        }
        // The cart bar tests dark with onDark for the total, plus an accent pill with onAccent
        // text.
        Row(Modifier.fillMaxWidth().height(56.dp)
            .clip(RoundedCornerShape(14.dp, 14.dp, 0.dp, 0.dp))
            .background(Color(theme.dark)).padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Text("12,00 €", color = Color(theme.onDark),
                fontWeight = FontWeight.ExtraBold, modifier = Modifier.weight(1f))
            Box(Modifier.clip(RoundedCornerShape(50)).background(Color(theme.accent))
                .padding(horizontal = 10.dp, vertical = 6.dp)) {
                Text("Carrello", color = Color(theme.onAccent),
                    fontSize = 11.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * Logo e foto del benvenuto (fino a 5), caricati dalla galleria, e ogni
 * quanti secondi cambiano le foto.
 */
@Composable private fun KioskImagesSettings(model: PosViewModel, v: (String) -> String, set: (String, String) -> Unit) {
    val scope = rememberCoroutineScope()
    // Se l'immagine scelta è il logo o una foto del benvenuto.
    var forLogo by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }

    // Welcome photo ids are kept only when they are valid hashes, at most five. Adding and
    // removing write this filtered list back, so invalid or extra entries are dropped at the first
    // edit.
    val slides = Upsell.ids(v(K.KIOSK_WELCOME_IMAGES)).filter(Sync::isImageHash).take(5)
    // A logo value that isn't a valid hash is treated as no logo.
    val logo = v(K.KIOSK_LOGO).trim().takeIf(Sync::isImageHash) ?: ""

    // A null uri, such as a cancelled picker, does nothing.
    val pick = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri ?: return@rememberLauncherForActivityResult
        // The target is copied before the coroutine starts, so the upload goes where the pressed
        // button asked, even if forLogo changes meanwhile.
        val logoPick = forLogo
        scope.launch {
            busy = true
            // busy is cleared in finally, so a throwing upload still re-enables the buttons, while
            // the exception still leaves the coroutine. A null hash saves nothing.
            val hash = try { model.uploadImage(uri, "kiosk") } finally { busy = false }
            if (hash != null) {
                // A new photo is appended after the current slides: three photos plus the new hash
                // give four ids.
                if (logoPick) set(K.KIOSK_LOGO, hash)
                else set(K.KIOSK_WELCOME_IMAGES, Upsell.idsJson(slides + hash))
            }
        }
    }

    SectionTitle("Logo e foto del benvenuto")
    KHint("Logo: accanto al nome del locale (meglio con lo sfondo trasparente). "+
            "Foto: fino a 5, si alternano nel cerchio del benvenuto. Si caricano anche dal front office.")

    Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
        Thumb(logo, round = false)
        Text(if (logo.isEmpty()) "Nessun logo (si vede l'iniziale del nome)" else "Logo",
            modifier = Modifier.weight(1f))
        // The target is set before the picker opens, and the button is disabled while an upload
        // runs.
        OutlinedButton({ forLogo = true; pick.launch("image/*") }, enabled = !busy) {
            Text(if (logo.isEmpty()) "Carica il logo" else "Cambia")
        }
        if (logo.isNotEmpty()) TextButton({ set(K.KIOSK_LOGO, "") }) { Text("Togli") }
    }

    Text("Foto del benvenuto: ${slides.size} di 5", fontWeight = FontWeight.Bold)
    slides.forEachIndexed { i, hash ->
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Thumb(hash, round = true)
            Text("Foto ${i + 1}", modifier = Modifier.weight(1f))
            // Removal filters by hash, so a photo listed twice is removed in every copy.
            TextButton({ set(K.KIOSK_WELCOME_IMAGES, Upsell.idsJson(slides.filter { it != hash })) }) { Text("Togli") }
        }
    }
    // Adding is disabled at five photos as well as during an upload.
    OutlinedButton({ forLogo = false; pick.launch("image/*") }, enabled = !busy && slides.size < 5) {
        Text("Aggiungi una foto")
    }
    if (busy) KHint("Caricamento in corso…")

    val secs = listOf("3" to "3 secondi", "5" to "5 secondi", "10" to "10 secondi")
    // Only "3", "5" or "10" are accepted. Anything else, empty included, shows 5 as selected
    // without writing it.
    val current = v(K.KIOSK_WELCOME_SECONDS).takeIf { it in setOf("3", "5", "10") } ?: "5"
    KChoices("Cambia foto ogni", secs, current) { set(K.KIOSK_WELCOME_SECONDS, it) }
}

/** Miniatura: rotonda per le foto del benvenuto, quadrata per il logo. */
@Composable private fun Thumb(hash: String, round: Boolean) {
    // Photos get a circle and Crop; the logo gets a rounded square and Fit, so the whole logo
    // stays visible.
    val shape = if (round) CircleShape else RoundedCornerShape(8.dp)
    val box = Modifier.size(48.dp).clip(shape).background(MaterialTheme.colorScheme.surfaceVariant)
    // An empty hash draws only the tinted box and returns before images is read.
    if (hash.isEmpty()) { Box(box); return }
    val images = (LocalContext.current.applicationContext as PosApp).images
    // revision is one of the produceState keys, so when it changes the bitmap is loaded again even
    // for the same hash.
    val revision by images.revision.collectAsState()
    val bitmap by produceState<ImageBitmap?>(null, hash, revision) {
        // The bitmap is requested at size 120. A null result leaves the box empty.
        value = images.bitmap(hash, 120)?.asImageBitmap()
    }
    Box(box, contentAlignment = Alignment.Center) {
        bitmap?.let { Image(it, null, Modifier.fillMaxSize(),
            contentScale = if (round) ContentScale.Crop else ContentScale.Fit) }
    }
}
