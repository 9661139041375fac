/*
 * Draws the kiosk's reserved area: a login screen that either creates the first password or checks
 * the existing one, and an admin dashboard shown once access is granted. Both screens read and
 * drive state through KioskViewModel and its pos object. The login screen only shows errors
 * locally; moving to the dashboard is left to vm.login or to vm.enterAdmin after an account
 * unlock. The dashboard collects the settings, license, image and update flows into status lines.
 * The Z closing is gated behind a confirmation dialog. Section, SwitchRow and StatusLine give
 * cards, toggle rows and status dots a shared look.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.cytelin.pos.PosApp
import it.cytelin.pos.ui.ConfirmDialog
import it.cytelin.pos.ui.Field

@Composable
fun KioskLogin(vm: KioskViewModel) {
    val c = MaterialTheme.colorScheme
    // Se c'e' già una password la usiamo; se no, la creiamo al primo accesso.
    val creatingPassword = !vm.hasPassword
    // Kept with remember, so typed text survives recomposition but not leaving the screen; every
    // field's onChange also clears passwordError so a stale message disappears as soon as the user
    // types.
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var passwordError by remember { mutableStateOf<String?>(null) }
    // Porta di servizio: l'account ESys del titolare del locale (stesso usato portale).
    var showAccount by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var accountPassword by remember { mutableStateOf("") }
    var authCode by remember { mutableStateOf("") }
    var accountError by remember { mutableStateOf<String?>(null) }
    Surface(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(32.dp).widthIn(max = 560.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text("Area riservata", style = MaterialTheme.typography.headlineMedium)
            if (creatingPassword) {
                Text("Non c'è ancora una password: creala ora (almeno 4 caratteri). È la stessa delle impostazioni della cassa.")
                Field("Nuova password", password, { password = it; passwordError = null }, isPassword = true)
                Field("Ripeti la password", confirm, { confirm = it; passwordError = null }, isPassword = true)
            } else {
                Field("Password", password, { password = it; passwordError = null }, isPassword = true)
            }
            passwordError?.let { Text(it, color = c.error) }
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Button(onClick = {
                    passwordError = when {
                        creatingPassword && password.length < 4 -> "Almeno 4 caratteri"
                        creatingPassword && password != confirm -> "Le due password non coincidono"
                        !vm.login(password) -> "Password non valida"
                        else -> null
                    }
                }) { Text("Entra") }
                OutlinedButton(onClick = vm::back) { Text("Annulla") }
            }
            // The account unlock is offered only when a password already exists; on first access
            // there is nothing to recover.
            if (!creatingPassword) {
                // Sblocco alternativo tramite l'account cloud del titolare.
                if (!showAccount) {
                    TextButton(onClick = { showAccount = true }) { Text("Hai dimenticato la password?") }
                } else {
                    HorizontalDivider()
                    Text("Accedi con l'account ESys del titolare del locale (lo stesso del portale).")
                    // Only the email and account password fields clear accountError when edited;
                    // the code field below only filters its input.
                    Field("Email", email, { email = it; accountError = null }, keyboardType = KeyboardType.Email)
                    Field("Password dell'account", accountPassword, { accountPassword = it; accountError = null }, isPassword = true)
                    // Solo cifre, al massimo 8.
                    Field(
                        "Codice Google Authenticator (solo assistenza)", authCode,
                        { authCode = it.filter { ch -> ch.isDigit() }.take(8) }, keyboardType = KeyboardType.Number
                    )
                    // The code field filters then truncates, so a paste like "12 34-56789" becomes
                    // "12345678", and an empty code is passed on unchanged.
                    accountError?.let { Text(it, color = c.error) }
                    // Success is signalled by a null error in the callback, which calls
                    // vm.enterAdmin; any other value is shown as text. The button is disabled and
                    // relabelled while pos.cloudBusy is true, so a second request cannot start
                    // while one is pending.
                    OutlinedButton(
                        onClick = {
                            vm.pos.unlockWithAccount(email, accountPassword, authCode) { error ->
                                if (error == null) vm.enterAdmin() else accountError = error
                            }
                        },
                        enabled = !vm.pos.cloudBusy
                    ) { Text(if (vm.pos.cloudBusy) "Verifica…" else "Sblocca con l'account") }
                }
            }
        }
    }
}

@Composable
fun KioskAdminScreen(vm: KioskViewModel, onOpenCash: () -> Unit) {
    val pos = vm.pos
    // Collected as state so every change to settings or license recomposes the dashboard.
    val s by pos.settings.collectAsState()
    val license by pos.license.collectAsState()
    var showZConfirm by remember { mutableStateOf(false) }
    val c = MaterialTheme.colorScheme
    Surface(Modifier.fillMaxSize(), color = c.background) {
        LazyColumn(
            Modifier.fillMaxSize(), contentPadding = PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text("ESys Kiosk", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
                        // The installed version is a literal here and again in the update status
                        // line; both must be changed together.
                        Text("Area riservata · versione 0.8.3", color = c.onSurfaceVariant)
                    }
                    Button(onClick = vm::closeAdmin) { Text("Chiudi") }
                }
            }
            // The banner item exists only while pos.message is non-null; OK sets it to null, which
            // removes the item on the next recomposition.
            pos.message?.let { message ->
                item {
                    Card(colors = CardDefaults.cardColors(containerColor = c.secondaryContainer)) {
                        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text(message, Modifier.weight(1f))
                            TextButton(onClick = { pos.message = null }) { Text("OK") }
                        }
                    }
                }
            }
            item {
                Section("Stato") {
                    StatusLine(
                        "Stampante fiscale",
                        if (s.fiscalOn) "${s.fiscalModel.uppercase()} · ${s.fiscalIp}"
                        else "non configurata: lo scontrino esce come documento non fiscale",
                        s.fiscalOn
                    )
                    // Three outcomes: posActive shows "pronto" with the stored pos_ip; posOn
                    // without posActive means the amount exchange is suspended; otherwise it is
                    // not configured. The dot is green only when posActive is true.
                    StatusLine(
                        "POS carte (Protocollo 17)",
                        if (s.posActive) "pronto · ${s.get("pos_ip")}"
                        else if (s.posOn) "scambio importo sospeso" else "non configurato",
                        s.posActive
                    )
                    StatusLine("Licenza", license.title, !license.readOnly)
                    // Qui il proprietario vede se le immagini sono in pari e può spingere un controllo a mano.
                    val images = (LocalContext.current.applicationContext as PosApp).images
                    val imageStatus by images.status.collectAsState()
                    // The dot is driven by text matching: it turns orange only when the status
                    // contains "da scaricare", and a blank status shows the placeholder with a
                    // green dot.
                    StatusLine(
                        "Immagini",
                        imageStatus.ifBlank { "nessun controllo ancora" },
                        !imageStatus.contains("da scaricare")
                    )
                    TextButton(onClick = images::retryNow) { Text("Controlla adesso") }
                    // Conta solo gli ordini del giorno corrente.
                    val ordersToday = if (s.get("kiosk_order_day") == vm.today()) {
                        // A missing or non-numeric counter counts as 0. With kiosk_order_day equal
                        // to vm.today() and kiosk_order_no "27" the line reads "ultimo numero 27";
                        // if the stored day differs, a leftover number is ignored and the line
                        // reads "nessuno".
                        s.get("kiosk_order_no").toIntOrNull() ?: 0
                    } else 0
                    StatusLine("Ordini di oggi", if (ordersToday == 0) "nessuno" else "ultimo numero $ordersToday", true)
                    // Aggiornamento software.
                    val update by pos.updateAvailable.collectAsState()
                    val updateProgress by pos.updateProgress.collectAsState()
                    // The whole update block appears only while updateAvailable is non-null. The
                    // progress text appears only when present, and the install button is disabled
                    // while pos.updateBusy is true.
                    update?.let { info ->
                        StatusLine("Aggiornamento", "disponibile la versione ${info.version} (installata 0.8.3)", false)
                        updateProgress?.let { progress ->
                            Text(progress, fontWeight = FontWeight.Bold)
                        }
                        Button(onClick = pos::installUpdate, enabled = !pos.updateBusy) {
                            Text("Aggiorna l'app")
                        }
                    }
                    if (s.kioskDemo) {
                        Text("Modalità prova attiva: senza POS il totem non chiede la carta.", color = c.error)
                    }
                }
            }
            item {
                Section("Cassa") {
                    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        // Z only opens the confirmation dialog, while X runs pos.fiscalXReport
                        // immediately with no confirmation.
                        Button(onClick = { showZConfirm = true }) { Text("Chiusura fiscale (Z)") }
                        OutlinedButton(onClick = { pos.fiscalXReport() }) { Text("Dati di cassa (X)") }
                    }
                    Text(
                        "Dopo la chiusura il numero d'ordine riparte da 1.",
                        color = c.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            item {
                // Navigation to the till settings is delegated to the caller through onOpenCash;
                // this screen edits no settings itself.
                Section("Impostazioni") {
                    // Un solo ingresso: i parametri reali vivono nelle Impostazioni della cassa
                    Button(onClick = onOpenCash, modifier = Modifier.height(56.dp)) {
                        Text("Impostazioni e archivi della cassa")
                    }
                    Text(
                        "Impostazioni del totem e della cassa (stampanti, POS, vendita sul totem, aspetto, licenza), " +
                            "Archivi (categorie e prodotti sul totem, esauriti, proposte, taglia più grande), " +
                            "Documenti e Incassi. " +
                            "Un ordine \"PAGATO CARTA\" fra gli asporti è stato pagato ma lo scontrino non è uscito: " +
                            "per chiuderlo sospendere prima lo scambio importo (tocco lungo su Carta), così la carta non viene richiesta di nuovo.",
                        color = c.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
    // Drawn outside the LazyColumn so it overlays the whole screen. onConfirm closes the dialog
    // before calling vm.zReport, so the closing cannot be confirmed twice from the same dialog.
    if (showZConfirm) {
        ConfirmDialog(
            title = "Chiusura fiscale",
            text = "Eseguire la chiusura giornaliera (Z) sulla stampante fiscale del totem? Il numero d'ordine ripartirà da 1.",
            confirmText = "Esegui la chiusura",
            onDismiss = { showZConfirm = false },
            onConfirm = {
                showZConfirm = false
                vm.zReport()
            }
        )
    }
}

/**
 * Wraps content in a full-width card with a bold title first. The content lambda runs in the
 * Column's scope, so callers get the same 12 dp spacing between their children.
 */
@Composable
private fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp), content = {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            content()
        })
    }
}

/**
 * The checked state is owned by the caller. Tapping anywhere on the row calls onCheckedChange with
 * the inverted value, and the Switch reports its own toggles through the same callback.
 */
@Composable
private fun SwitchRow(title: String, subtitle: String? = null, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable { onCheckedChange(!checked) },
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(title)
            subtitle?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall) }
        }
        Switch(checked, onCheckedChange)
    }
}

/**
 * ok only selects one of two fixed dot colours; the label and value are shown as given.
 */
@Composable
private fun StatusLine(label: String, value: String, ok: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(14.dp).clip(CircleShape).background(if (ok) Color(0xFF2E9A5E) else Color(0xFFD9822B)))
        Spacer(Modifier.width(12.dp))
        Column {
            Text(label, fontWeight = FontWeight.Bold)
            Text(value, style = MaterialTheme.typography.bodySmall)
        }
    }
}
