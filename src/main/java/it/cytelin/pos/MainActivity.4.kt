/*
 * Binds navigation destinations to their screen composables, adapting one string-route navigate
 * callback into the zero-argument or route callbacks each screen expects. Callbacks are wrapped in
 * remember, keyed on navigate or model, so recomposition reuses the same lambda until that key
 * changes. Access to settings depends on a shared MutableState<Boolean> session flag: openSettings
 * sets it before navigating, and SettingsDestination passes the screen a callback that clears it.
 * The preview helpers dismiss the model's preview by setting it to null.
 */
package it.cytelin.pos

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import it.cytelin.pos.ui.CatalogScreen
import it.cytelin.pos.ui.DocumentsScreen
import it.cytelin.pos.ui.PosViewModel
import it.cytelin.pos.ui.ReportsScreen
import it.cytelin.pos.ui.SettingsScreen
import it.cytelin.pos.ui.StockScreen
import it.cytelin.pos.ui.TablesScreen
import it.cytelin.pos.ui.TakeawayScreen

// True in the kiosk build flavor.
private val KIOSK = BuildConfig.FLAVOR == "kiosk"

@Composable
private fun SaleMenuContent(
    tiles: List<Dest>,
    navigate: (String) -> Unit,
) {
    // Keyed on navigate, so the wrapper stays the same object across recompositions until a
    // different navigate instance arrives.
    val nav = remember(navigate) { { r: String -> navigate(r) } }
    SaleMenu(tiles, nav)
}

/**
 * The returned lambda always routes to "tables" and is rebuilt only when navigate changes.
 */
@Composable
private fun rememberOpenTables(navigate: (String) -> Unit): () -> Unit =
    remember(navigate) { { navigate("tables") } }

/**
 * Tables and Takeaway both get a callback that always routes to "sale".
 */
@Composable private fun TablesDestination(model: PosViewModel, navigate: (String) -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) =
    TablesScreen(model, remember(navigate) { { navigate("sale") } })

@Composable private fun TakeawayDestination(model: PosViewModel, navigate: (String) -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) =
    TakeawayScreen(model, remember(navigate) { { navigate("sale") } })

@Composable private fun StockDestination(model: PosViewModel, scope: AnimatedContentScope, entry: NavBackStackEntry) = StockScreen(model)

@Composable private fun DocumentsDestination(model: PosViewModel, scope: AnimatedContentScope, entry: NavBackStackEntry) = DocumentsScreen(model)

@Composable private fun ReportsDestination(model: PosViewModel, scope: AnimatedContentScope, entry: NavBackStackEntry) = ReportsScreen(model)

@Composable private fun CatalogDestination(model: PosViewModel, scope: AnimatedContentScope, entry: NavBackStackEntry) = CatalogScreen(model)

/**
 * The screen receives the flag's current value; its callback sets the flag to false. The remember
 * has no key, so it keeps the lambda built on first composition.
 */
@Composable private fun SettingsDestination(
    model: PosViewModel, session: MutableState<Boolean>,
    scope: AnimatedContentScope, entry: NavBackStackEntry,
) = SettingsScreen(
    model,
    session.value,
    remember { { session.value = false } },
)

/**
 * In the kiosk flavor the title is fixed; otherwise it adds the mode name from settings. An empty
 * dynamicTabs list falls back to defaultTabs.
 */
@Composable private fun MoreDestination(
    dynamicTabs: List<Dest>,
    model: PosViewModel, navigate: (String) -> Unit,
    settings: State<Settings>,
    defaultTabs: List<Dest>,
    scope: AnimatedContentScope, entry: NavBackStackEntry,
) = MoreScreen(
    if (KIOSK) "ESys Kiosk" else "ESys POS ${settings.value.modeName}",
    dynamicTabs.takeIf { it.isNotEmpty() } ?: defaultTabs,
    remember(model) { { model.syncWithSplash() } },
    remember(navigate) { { r: String -> navigate(r) } },
)


internal fun openSettings(navigate: (String) -> Unit, session: MutableState<Boolean>) {
    // The flag is set before navigating, so the settings destination reads true when it composes.
    session.value = true
    navigate("settings")
}

/**
 * Setting preview to null closes the preview; PreviewButton builds the same lambda inline.
 */
@Composable
private fun rememberClosePreview(model: PosViewModel): () -> Unit =
    remember(model) { { model.preview = null } }

@Composable
private fun PreviewText(text: String) {
    // Height is capped and the text scrolls both ways, so long previews fit in the dialog.
    Text(
        text,
        fontFamily = FontFamily.Monospace,
        fontSize = 12.sp,
        lineHeight = 15.sp,
        modifier = Modifier
            .heightIn(max = 460.dp)
            .verticalScroll(rememberScrollState())
            .horizontalScroll(rememberScrollState()),
    )
}

/**
 * The button's click lambda is remembered per model and clears the preview.
 */
@Composable
private fun PreviewButton(model: PosViewModel) =
    TextButton(remember(model) { { model.preview = null } }) { Text("Chiudi") }
