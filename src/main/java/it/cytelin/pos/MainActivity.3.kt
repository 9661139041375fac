/*
 * Sets up the point-of-sale app's root screen: a navigation controller, a snackbar host and a list
 * of eight destinations, with the layout chosen by available width. The current route comes from
 * the back stack and decides which bottom-bar item is highlighted and whether the bar shows at
 * all. Every navigation goes through one remembered callback that pops back to the "sale" start
 * route with single-top launching, and the screen body is handed the split destination lists, the
 * callback and the padding.
 */
package it.cytelin.pos

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.CardGiftcard
import androidx.compose.material.icons.filled.Event
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import it.cytelin.pos.ui.PosViewModel

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PosRoot(
    model: PosViewModel,
    baseUrl: String,
    initialDocId: String? = null,
    onReloadBaseUrl: () -> String = { baseUrl },
    onReauthRefresh: (suspend (String) -> String?)? = null,
) {
    // The order matters: in the compact layout the first four entries become bottom-bar items and
    // the rest move behind "Altro".
    val dests = mutableStateListOf(
        Dest("sale", "Cassa", Icons.Default.PointOfSale),
        Dest("negozi", "Negozi", Icons.Default.Storefront),
        Dest("clienti", "Clienti", Icons.Default.People),
        Dest("eventi", "Eventi", Icons.Default.Event),
        Dest("coupon", "Coupon", Icons.Default.CardGiftcard),
        Dest("fatture", "Fatture", Icons.Default.Receipt),
        Dest("report", "Report", Icons.Default.Assessment),
        Dest("settings", "Impostazioni", Icons.Default.Settings),
    )
    val nav = rememberNavController()
    val snack = remember { SnackbarHostState() }
    val startRoute = "sale"
    // Held as State, so reading its value below recomposes the screen whenever navigation changes
    // the top entry.
    val backStackEntry = nav.currentBackStackEntryAsState()
    // Before the back stack has an entry, the route falls back to "sale", which also hides the
    // compact bottom bar.
    val route = backStackEntry.value?.destination?.route ?: startRoute
    // Remembered so the flag survives recomposition; it starts false and is passed to the content
    // pane.
    val saleOpen = remember { mutableStateOf(false) }
    // Keyed on nav and startRoute, so bar items and content get the same lambda across
    // recompositions unless the controller changes.
    val navigate: (String) -> Unit = remember(nav, startRoute) { { r -> navigateTo(nav, startRoute, r) } }

    BoxWithConstraints {
        // For example, 600dp is compact: primary is sale, negozi, clienti, eventi and overflow is
        // coupon, fatture, report, settings. At 840dp or more, all eight are primary and overflow
        // is empty.
        val wide = maxWidth >= 840.dp
        val primary = if (wide) dests else dests.take(4)
        val overflow = if (wide) emptyList() else dests.drop(4)

        Scaffold(
            snackbarHost = { SnackbarHost(snack) },
            bottomBar = {
                // Compact bottom nav: hidden on the sale screen and on wide layouts.
                // The last item opens the "more" page holding the remaining destinations.
                if (!wide && route != "sale")
                    NavigationBar {
                        primary.forEach { d ->
                            val go = remember(navigate, d) { { navigate(d.route) } }
                            NavigationBarItem(
                                selected = route == d.route,
                                onClick = go,
                                icon = { Icon(d.icon, d.label) },
                                label = { Text(d.label, fontSize = 10.sp, maxLines = 1) },
                            )
                        }
                        // On "report", no primary item matches, so "Altro" is shown as selected in
                        // its place.
                        val moreSel = overflow.any { it.route == route } || route == "more"
                        val more = remember(navigate) { { navigate("more") } }
                        NavigationBarItem(
                            selected = moreSel,
                            onClick = more,
                            icon = { Icon(Icons.Default.MoreHoriz, "Altro") },
                            label = { Text("Altro", fontSize = 10.sp) },
                        )
                    }
            },
        ) { pad ->
            posRootContentPane(wide, model, primary, route, navigate, backStackEntry, nav, baseUrl, dests, overflow, saleOpen, pad)
        }
    }
}

/**
 * Reads a Boolean state such as saleOpen; the read happens only inside this helper.
 */
private fun readFlag(a: androidx.compose.runtime.MutableState<Boolean>): Boolean = a.value
private fun writeFlag(a: androidx.compose.runtime.MutableState<Boolean>, v: Boolean) { a.value = v }

/** Navigate to [route] with the standard single-top + pop-to-start semantics. */
private fun navigateTo(nav: androidx.navigation.NavHostController, startRoute: String, route: String) =
    nav.navigate(route) { popUpTo(startRoute); launchSingleTop = true }
