/*
 * Builds the point-of-sale root UI and its navigation controls in Compose. The root shows a splash
 * screen wired to the view model's sync-splash state. A dropdown menu lists navigation
 * destinations. A side rail sizes itself by window class and passes everything else to
 * sideRailContent. Navigation works through route strings handed to the navigate callbacks.
 */
package it.cytelin.pos

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import it.cytelin.pos.ui.PosViewModel

@Composable
fun posRootContent(model: PosViewModel) {
    // remember(model) keeps the same callback across recompositions until the model changes, and
    // calling it sets model.syncSplash to false.
    SplashScreen(true, model.syncSplashDone, remember(model) { { model.syncSplash = false } })
}

/**
 * Menu Azioni: pulsante icona che apre un dropdown con tutte le destinazioni
 * tranne «Vendita», seguite dalla voce «Altro».
 */
@Composable
private fun SaleMenu(actions: List<Dest>, navigate: (String) -> Unit) {
    // The menu closes both when it is dismissed and when any item is clicked.
    var menuOpen by remember { mutableStateOf(false) }
    Box {
        IconButton(onClick = { menuOpen = true }) {
            Icon(Icons.Filled.Storefront, contentDescription = "Azioni")
        }
        DropdownMenu(expanded = menuOpen, onDismissRequest = { menuOpen = false }) {
            // The route must match "sale" exactly to be hidden, and the other entries keep the
            // order of actions; with an empty list only «Altro» remains.
            actions.filter { it.route != "sale" }.forEach { a ->
                DropdownMenuItem(
                    text = { Text(a.label) },
                    onClick = { menuOpen = false; navigate(a.route) },
                    leadingIcon = { Icon(a.icon, null) },
                )
            }
            // «Altro» always comes last and always goes to the "more" route, whatever actions
            // holds.
            DropdownMenuItem(
                text = { Text("Altro") },
                onClick = { menuOpen = false; navigate("more") },
                leadingIcon = { Icon(Icons.Outlined.MoreHoriz, null) },
            )
        }
    }
}

@Composable
private fun SideRail(
    model: PosViewModel, dests: List<Dest>, currentRoute: String?, windowClass: String,
    hasServer: Boolean, onNavigate: (String) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Larghezza della rail e misure interne secondo la classe di finestra.
    val (railW, iconSz, itemPad, fontSz) = when (windowClass) {
        "s" -> listOf(64, 22, 36, 9)     // narrowest
        "l" -> listOf(96, 32, 52, 12)
        else -> listOf(80, 26, 44, 11)
    }
    // For any window class other than "s" or "l", for example "m", the rail is 80.dp wide and
    // sideRailContent receives 26, 44 and 11 as plain Ints.
    Surface(Modifier.width(railW.dp).fillMaxHeight(), color = cs.surface, tonalElevation = 1.dp) {
        sideRailContent(windowClass, model, fontSz, cs, dests, currentRoute, onNavigate, hasServer, itemPad, iconSz)
    }
}
