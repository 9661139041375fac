/*
 * Hosts the Compose point-of-sale screen, reads a keyboard-style barcode scanner and handles
 * requests to open Settings. Key-down events go character by character into BarcodeReader, and on
 * Enter or Tab the finished code is handed to PosViewModel. A request to open Settings is a
 * process-wide flag that openSettingsUnlocked sets and then starts this activity. onCreate or
 * onNewIntent clears the flag and increments openSettings, which Compose passes to PosRoot. A
 * second static flag limits the splash screen to once per process.
 */
package it.cytelin.pos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Storefront
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material.icons.outlined.MoreHoriz
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import it.cytelin.pos.core.BarcodeReader
import it.cytelin.pos.data.Settings
import it.cytelin.pos.ui.CatalogScreen
import it.cytelin.pos.ui.DocumentsScreen
import it.cytelin.pos.ui.EsysTheme
import it.cytelin.pos.ui.PosIcons
import it.cytelin.pos.ui.PosViewModel
import it.cytelin.pos.ui.SaleScreen
import it.cytelin.pos.ui.TablesScreen
import it.cytelin.pos.ui.TakeawayScreen
import it.cytelin.pos.ui.ReportsScreen
import it.cytelin.pos.ui.SettingsScreen
import it.cytelin.pos.ui.StockScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

class MainActivity : ComponentActivity() {

    private val vm: PosViewModel by viewModels()
    private val barcode = BarcodeReader()
    /**
     * This is a counter, not a boolean, so every request changes the observed value. For example,
     * two requests move it from 0 to 1 to 2, and PosRoot sees each one even though the value never
     * resets.
     */
    private var openSettings by mutableIntStateOf(0)

    /**
     * Uno scanner HID si comporta come una tastiera: raccolgo qui i
     * caratteri stampabili e, a Enter o Tab, consegno il codice letto
     * al ViewModel. Se il ViewModel lo accetta, l'evento è consumato.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_TAB -> {
                    // If onEnter returns no code, or scanBarcode rejects it, the key falls through
                    // to super so ordinary text fields still get Enter and Tab.
                    barcode.onEnter(event.eventTime)?.let { code ->
                        if (vm.scanBarcode(code)) return true
                    }
                }
                else -> {
                    val c = event.unicodeChar
                    // The range 33..126 is printable ASCII without the space. Keys with no
                    // character (unicodeChar 0) and control keys never reach the reader.
                    if (c in 33..126) barcode.onChar(c.toChar(), event.eventTime)
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // This must run before setContent so that the first composition already sees openSettings
        // above zero and skips the splash.
        takeSettingsRequest()   // caso: l'app è partita con una richiesta di Impostazioni
        setContent {
            EsysTheme {
                // Lo splash si mostra una sola volta per processo, e non
                // se l'app è partita per aprire le Impostazioni.
                var showSplash by remember { mutableStateOf(!splashShown && openSettings == 0) }
                Box(Modifier.fillMaxSize()) {
                    PosRoot(openSettings = openSettings)
                    if (showSplash) {
                        SplashScreen(onDone = {
                            showSplash = false
                            splashShown = true
                        })
                    }
                }
            }
        }
    }

    // Con l'Activity già aperta la richiesta arriva qui e non in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeSettingsRequest()
    }

    /**
     * Consuma la richiesta di Impostazioni una sola volta, incrementando
     * il contatore che la UI osserva.
     */
    private fun takeSettingsRequest() {
        // Clearing the flag before incrementing means a repeated call, such as a later onNewIntent
        // with no new request, does not open Settings again.
        if (settingsRequest) {
            settingsRequest = false
            openSettings++
        }
    }

    companion object {
        // Richiesta di aprire le Impostazioni, letta in onCreate o onNewIntent.
        @Volatile
        private var settingsRequest = false

        // Lo splash si mostra una volta per processo.
        private var splashShown = false

        /**
         * The flag is set before startActivity so the activity can read it. CLEAR_TOP with
         * SINGLE_TOP reuses an existing top instance, so the request arrives through onNewIntent
         * instead of a new activity.
         */
        fun openSettingsUnlocked(from: Context) {
            settingsRequest = true
            from.startActivity(
                Intent(from, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }
}

/** Tappabile e sempre chiudibile: non resta mai bloccata. */
@Composable
fun SplashScreen(syncing: Boolean = false, status: String? = null, onDone: () -> Unit) {
    // Only when not syncing is the two-second auto-close scheduled, so during sync the screen
    // stays until tapped. If syncing later turns false, the effect enters composition then and its
    // timer starts from that moment.
    if (!syncing) {
        LaunchedEffect(Unit) {
            delay(2000)
            onDone()
        }
    }
    // The clickable covers the whole screen, so a tap closes the splash in every state, including
    // while sync is still running.
    Box(
        Modifier
            .fillMaxSize()
            .clickable { onDone() },
        Alignment.TopStart,
    ) {
        Image(
            painterResource(R.drawable.splash),
            contentDescription = "Demo POS by Sample Corp",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Text(
            "Sample Corp S.R.L.",
            color = Color(0xFFE6EBE9),
            fontSize = 13.sp,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 16.dp),
        )
        // Sincronizzazione: stato in grande, con l'esito (anche errore).
        if (syncing) {
            // The angle runs linearly from 0 to 360 in 1100 ms and restarts, giving a steady spin
            // for the refresh icon.
            val giro by rememberInfiniteTransition(label = "sync").animateFloat(
                initialValue = 0f, targetValue = 360f,
                animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
                label = "giro",
            )
            Column(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A null status means sync is still in progress; any non-null status is treated as
                // its final result.
                if (status == null) {
                    Icon(Icons.Filled.Refresh, null, modifier = Modifier.size(44.dp).rotate(giro), tint = Color(0xFF5CBE56))
                    Text("Sincronizzazione con il portale…", color = Color.White, fontSize = 16.sp)
                } else {
                    // Success is an exact string match, so any other text, including an error
                    // message, gets the warning icon and amber tint.
                    val ok = status == "Sincronizzazione completata"
                    Icon(
                        if (ok) Icons.Filled.Check else Icons.Filled.Warning,
                        null,
                        modifier = Modifier.size(44.dp),
                        tint = if (ok) Color(0xFF5CBE56) else Color(0xFFFFB74D),
                    )
                    Text(status, color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
}

// Modalità kiosk (flavor "kiosk"): nasconde vendita, tavoli, asporto e magazzino dal menu.
private val KIOSK = BuildConfig.FLAVOR == "kiosk"

/**
 * listOfNotNull drops the null entries and keeps the order of the rest. In the kiosk flavor
 * sale, tables, takeaway and stock are always left out whatever the flags say. For example,
 * hasTables = true and stock = true still give just documents, reports, catalog and settings.
 */
private fun destinations(hasTables: Boolean, stock: Boolean): List<Dest> = listOfNotNull(
    if (KIOSK) null else Dest("sale", "Vendita", Icons.Filled.ShoppingCart),
    if (hasTables && !KIOSK) Dest("tables", "Tavoli", PosIcons.Table) else null,
    if (hasTables && !KIOSK) Dest("takeaway", "Asporto", Icons.Filled.Person) else null,
    Dest("documents", "Documenti", PosIcons.Receipt),
    Dest("reports", "Incassi", PosIcons.Euro),
    if (stock && !KIOSK) Dest("stock", "Magazzino", PosIcons.Box) else null,
    Dest("catalog", "Archivi", Icons.Filled.List),
    Dest("settings", "Impostazioni", Icons.Filled.Settings),
)

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PosRoot(
    openSettings: Int,
    model: PosViewModel = viewModel(),
) {
    val settings = model.settings.collectAsState()
    val stock by model.syncEngine.stockEnabled.collectAsState()
    // The order matters: in the compact layout the first four entries become bottom-bar items and
    // the rest move behind "Altro".
    val dests = destinations(settings.value.isRisto, stock)
    val nav = rememberNavController()
    val snack = remember { SnackbarHostState() }
    val startRoute = "sale"
    // Held as State, so reading its value below recomposes the screen whenever navigation changes
    // the top entry.
    val backStackEntry = nav.currentBackStackEntryAsState()
    // Before the back stack has an entry, the route falls back to "sale", which also hides the
    // compact bottom bar.
    val route = backStackEntry.value?.destination?.route ?: startRoute
    // Remembered so the flag survives recomposition; it starts false.
    val saleOpen = remember { mutableStateOf(false) }
    // Keyed on nav and startRoute, so bar items and content get the same lambda across
    // recompositions unless the controller changes.
    val navigate: (String) -> Unit = remember(nav, startRoute) { { r -> navigateTo(nav, startRoute, r) } }
    // Ogni richiesta di Impostazioni da MainActivity apre le Impostazioni già sbloccate.
    val session = remember { mutableStateOf(false) }
    // A request at start-up waits for the NavHost, which composes inside BoxWithConstraints after this effect starts.
    LaunchedEffect(openSettings) {
        if (openSettings > 0) { snapshotFlow { backStackEntry.value }.first { it != null }; openSettings(navigate, session) }
    }
    // I messaggi del modello passano dallo snackbar.
    LaunchedEffect(model.message) { model.message?.let { snack.showSnackbar(it); model.message = null } }

    BoxWithConstraints {
        // For example, 600dp is compact: primary is sale, tables, takeaway, documents and overflow
        // is reports, stock, catalog, settings. At 840dp or more, all of them are primary and
        // overflow is empty.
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
                        // On "reports", no primary item matches, so "Altro" is shown as selected in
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
            posRootContentPane(wide, model, route, navigate, nav, session, settings, dests, overflow, pad)
        }
    }
    model.preview?.let { text ->
        AlertDialog(
            onDismissRequest = rememberClosePreview(model),
            confirmButton = { PreviewButton(model) },
            text = { PreviewText(text) },
        )
    }
    if (model.syncSplash) SyncSplash(model)
}

/**
 * Wide: side rail and pages side by side. Compact: the pages alone, above the bottom bar. Each
 * route shows its screen.
 */
@Composable
private fun posRootContentPane(
    wide: Boolean, model: PosViewModel, route: String, navigate: (String) -> Unit,
    nav: NavHostController, session: MutableState<Boolean>, settings: State<Settings>,
    dests: List<Dest>, overflow: List<Dest>, pad: PaddingValues,
) {
    Row(Modifier.fillMaxSize().padding(pad)) {
        if (wide) SideRail(model, dests, route, settings.value.railSize, settings.value.railLabels, navigate)
        NavHost(nav, startDestination = "sale", modifier = Modifier.weight(1f).fillMaxHeight()) {
            composable("sale") { SaleScreen(model, rememberOpenTables(navigate)) { SaleMenuContent(dests, navigate) } }
            composable("tables") { TablesDestination(model, navigate, this, it) }
            composable("takeaway") { TakeawayDestination(model, navigate, this, it) }
            composable("more") { MoreDestination(overflow, model, navigate, settings, dests, this, it) }
            composable("catalog") { CatalogDestination(model, this, it) }
            composable("settings") { SettingsDestination(model, session, this, it) }
            composable("documents") { DocumentsDestination(model, this, it) }
            composable("reports") { ReportsDestination(model, this, it) }
            composable("stock") { StockDestination(model, this, it) }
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

/** Destinazione del menu: rotta, etichetta e icona. */
data class Dest(val route: String, val label: String, val icon: ImageVector)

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
 * Tables and Takeaway both get a callback that always routes to "sale".
 */
@Composable private fun TablesDestination(model: PosViewModel, navigate: (String) -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) =
    TablesScreen(model, remember(navigate) { { navigate("sale") } })

@Composable private fun TakeawayDestination(model: PosViewModel, navigate: (String) -> Unit, scope: AnimatedContentScope, entry: NavBackStackEntry) =
    TakeawayScreen(model, remember(navigate) { { navigate("sale") } })

/**
 * The returned lambda always routes to "tables" and is rebuilt only when navigate changes.
 */
@Composable
private fun rememberOpenTables(navigate: (String) -> Unit): () -> Unit =
    remember(navigate) { { navigate("tables") } }


@Composable private fun StockDestination(model: PosViewModel, scope: AnimatedContentScope, entry: NavBackStackEntry) = StockScreen(model)

@Composable private fun DocumentsDestination(model: PosViewModel, scope: AnimatedContentScope, entry: NavBackStackEntry) = DocumentsScreen(model)

@Composable private fun ReportsDestination(model: PosViewModel, scope: AnimatedContentScope, entry: NavBackStackEntry) = ReportsScreen(model)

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

@Composable
fun SyncSplash(model: PosViewModel) {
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
    model: PosViewModel, dests: List<Dest>, currentRoute: String?, railSize: String,
    expanded: Boolean, onNavigate: (String) -> Unit,
) {
    val cs = MaterialTheme.colorScheme
    // Larghezza della rail e misure interne secondo la classe di finestra.
    val (railW, iconSz, itemWidth, fontSz) = when (railSize) {
        "s" -> listOf(64, 22, 36, 9)     // narrowest
        "l" -> listOf(96, 32, 52, 12)
        else -> listOf(80, 26, 44, 11)
    }
    // For any window class other than "s" or "l", for example "m", the rail is 80.dp wide and
    // NavRailLayout receives 26, 44 and 11 as plain Ints.
    Surface(Modifier.width(railW.dp).fillMaxHeight(), color = cs.surface, tonalElevation = 1.dp) {
        NavRailLayout(railSize, model, cs, fontSz, dests, currentRoute, { onNavigate(it.route) }, expanded, itemWidth, iconSz)
    }
}

@Composable
private fun MoreScreen(
    moreSubtitle: String,
    moreItems: List<Dest>,
    onSync: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(vertical = 8.dp)) {
        Text(
            moreSubtitle,
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        // An empty moreItems list renders no rows or dividers, leaving only the title and footer.
        moreItems.forEach { dest ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable { onNavigate(dest.route) }
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The icon has a null description because the label text beside it already names
                // the entry.
                Icon(dest.icon, contentDescription = null)
                Text(dest.label, style = MaterialTheme.typography.titleMedium)
            }
            // Every row gets a divider, the last one included, so a divider always sits above the
            // footer.
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
        }
        Row(
            modifier = Modifier.clickable { onSync() }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.esys_logo),
                contentDescription = "Acme",
                modifier = Modifier.width(32.dp),
            )
            Text(
                "Versione 0.8.3",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// Body of the side rail, which lays out the navigation items and the footer.
@Composable
private fun NavRailLayout(
    sizeKey: String,
    model: PosViewModel,
    scheme: ColorScheme,
    textSize: Int,
    /** Destinazioni mostrate nel rail. */
    destinations: List<Dest>,
    selectedRoute: String?,
    onNavigate: (Dest) -> Unit,
    expanded: Boolean,
    itemWidth: Int,
    iconSize: Int
) {
    // The weighted inner column takes the height the footer leaves free and scrolls on its own, so
    // the logo and version stay below the list however many destinations there are.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // A sizeKey of "s" tightens the gap between items to 2dp; any other key uses 6dp.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(if (sizeKey == "s") 2.dp else 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An item is highlighted only when its route equals selectedRoute exactly, so a route
            // that matches no destination leaves every item plain.
            destinations.forEach { d ->
                val sel = selectedRoute == d.route
                // Padding applied after clickable lies inside the touch area, so the whole padded
                // row responds to taps. Expanded items use less vertical padding because the label
                // beneath adds height.
                Column(
                    modifier = Modifier.fillMaxWidth().clickable { onNavigate(d) }.padding(vertical = if (expanded) 4.dp else 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Indicatore "pillola" larga la badge, con l'icona CENTRATA.
                    Box(
                        modifier = Modifier
                            .width(itemWidth.dp)
                            .height((iconSize + 8).dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (sel) scheme.secondaryContainer else Color.Transparent),
                        contentAlignment = Alignment.Center
                    ) {
                        // The pill is iconSize + 8 high, for example 32dp for a 24dp icon, and a
                        // 50 percent corner radius gives it fully round ends.
                        Icon(d.icon, d.label, Modifier.size(iconSize.dp),
                            tint = if (sel) scheme.onSecondaryContainer else scheme.onSurfaceVariant)
                    }
                    // A collapsed rail shows icons only, and the label doubles as the icon's
                    // content description.
                    if (expanded) {
                        Text(d.label, fontSize = textSize.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                            color = if (sel) scheme.onSurface else scheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        }
        // In fondo al rail: logo ESys POS e versione.
        Column(
            modifier = Modifier.clickable { model.syncWithSplash() }.padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title shows only when the rail is expanded, while the logo is always drawn,
            // iconSize + 12 wide.
            if (expanded) Text("ESys POS", fontSize = (textSize - 1).sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Image(
                painter = painterResource(R.drawable.esys_logo),
                contentDescription = "ESys POS: sincronizza",
                modifier = Modifier.width((iconSize + 12).dp).padding(top = 2.dp, bottom = 2.dp)
            )
        }
        // The font size is kept at 8sp or more: a textSize of 8 gives 7, which is raised to 8.
        Text("v0.8.3", fontSize = (textSize - 1).coerceAtLeast(8).sp, color = scheme.onSurfaceVariant, maxLines = 1, modifier = Modifier.padding(bottom = 8.dp))
    }
}
