/*
 * Shows a modal dialog with the change owed after a cash sale, read from the view model's
 * changeDue. The dialog appears only while changeDue is non-null. Pressing the confirm button sets
 * it back to null, which removes the dialog on the next recomposition. Back press and outside taps
 * are disabled too, so the button is the only way out.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties

import it.cytelin.pos.core.toEuro

/** Prominent change prompt; dismissed only through the confirm button. */
@Composable
fun ChangePrompt(vm: PosViewModel) {
    // When changeDue is null this composable emits nothing, so assigning it anywhere opens the
    // prompt.
    val change = vm.changeDue ?: return
    AlertDialog(
        onDismissRequest = {}, // must be explicitly confirmed by the cashier
        title = { Text("RESTO DA DARE", fontSize = 20.sp, fontWeight = FontWeight.SemiBold) },
        confirmButton = {
            Button(
                onClick = { vm.changeDue = null },
                modifier = Modifier.fillMaxWidth().height(64.dp),
            ) { Text("✓ Consegnato") }
        },
        text = {
            Column(
                Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The amount to hand back gets the largest text, so it can be read at a glance.
                Text(
                    "€ ${change.change.toEuro()}",
                    fontSize = 64.sp, fontWeight = FontWeight.Bold,
                    color = MaterialTheme.colorScheme.primary, lineHeight = 70.sp,
                )
                // The total and the cash received are shown below it, so the cashier can check the
                // change against them.
                Text(
                    "Totale € ${change.total.toEuro()}   ·   Ricevuti € ${change.cashGiven.toEuro()}",
                    fontSize = 20.sp,
                )
            }
        },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
    )
}
