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
import it.cytelin.pos.ui.PosViewModel
import it.cytelin.pos.ui.SettingsScreen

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

