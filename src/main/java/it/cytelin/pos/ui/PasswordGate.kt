/*
 * Shows content only once the owner's report password has been entered, or straight away when no
 * password is required or the view model is already unlocked. The typed password is checked with
 * PasswordHash.matches against settings.reportPassword, and a match sets vm.unlocked. Because that
 * flag lives on the view model, every gate sharing the same vm opens together. A recovery form can
 * be expanded to send an account email, password and digits-only code to vm.unlockWithAccount,
 * which reports failures back through a callback.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.cytelin.pos.core.PasswordHash

/** Se [required], mostra [content] solo dopo la password del titolare;
 *  in alternativa si può sbloccare con l'account ESys
 *  (email + password + codice Google Authenticator di assistenza). */
@Composable
fun PasswordGate(vm: PosViewModel, title: String, what: String, required: Boolean, content: @Composable () -> Unit) {
    // This check runs before any remembered state is created, so an unlocked gate builds no form
    // at all. A successful unlock only swaps in content if vm.unlocked is observable state that
    // triggers recomposition.
    if (!required || vm.unlocked) { content(); return }
    // Collected as state so the check always compares against the latest stored reportPassword.
    val settings by vm.settings.collectAsState()
    val scheme = MaterialTheme.colorScheme
    var pwd by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    var recovering by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var accountPwd by remember { mutableStateOf("") }
    var twoFa by remember { mutableStateOf("") }
    // A null value means no recovery message is shown. It holds whatever message unlockWithAccount
    // passes to its callback.
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Text(title, style = MaterialTheme.typography.titleLarge)
        Text("Per $what è richiesta la password.")

        // Any edit clears wrong, so the error line disappears as soon as the user retypes.
        Field("Password", pwd, { pwd = it; wrong = false },
            modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth(), isPassword = true)
        if (wrong) Text("Password non valida", color = scheme.error)
        Button(onClick = {
            if (PasswordHash.matches(settings.reportPassword, pwd)) vm.unlocked = true else wrong = true
        }) { Text("Sblocca") }

        // Recovering only ever goes from false to true, so once opened the account form stays
        // visible.
        if (!recovering) {
            TextButton(onClick = { recovering = true }) { Text("Password dimenticata? Recupera con l'account ESys") }
        } else {
            HorizontalDivider()
            Text(
                "Accedi con l'account ESys del titolare del locale (lo stesso del portale).",
                style = MaterialTheme.typography.bodyMedium,
            )
            Field("Email", email, { email = it; error = null },
                modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth(), keyboardType = KeyboardType.Email)
            Field("Password dell'account", accountPwd, { accountPwd = it; error = null },
                modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth(), isPassword = true)
            // Non-digits are dropped and the code is capped at 8 characters, so typing "12 34-56"
            // stores "123456".
            Field("Codice Google Authenticator (solo assistenza)", twoFa,
                { twoFa = it.filter(Char::isDigit).take(8); error = null },
                modifier = Modifier.widthIn(max = 360.dp).fillMaxWidth(),
                keyboardType = KeyboardType.Number)
            error?.let { Text(it, color = scheme.error) }
            // Disabled while vm.cloudBusy is true, so a second request cannot start before the
            // first one ends. Editing any field clears the previous error.
            OutlinedButton(
                onClick = { vm.unlockWithAccount(email, accountPwd, twoFa) { m -> error = m } },
                enabled = !vm.cloudBusy,
            ) { Text(if (vm.cloudBusy) "Verifica…" else "Sblocca con l'account") }
            Text(
                "Dopo l'accesso si può scegliere una nuova password in Impostazioni › Generale.",
                style = MaterialTheme.typography.bodySmall,
                color = scheme.onSurfaceVariant,
            )
        }
    }
}
