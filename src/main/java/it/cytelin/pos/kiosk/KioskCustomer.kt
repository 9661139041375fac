/*
 * Draws the customer side of the kiosk, one screen per KScreen: the welcome page (photo carousel,
 * language, long press to the reserved area), the menu with categories, products and menus, the
 * product page with its variants, the menu wizard, the cart with its suggestions, the payment wait
 * and the order number. Every action goes through KioskViewModel; the pieces that the lazy lists
 * and grids draw live in their own files (CategoryItemContent, ProductGridItem, MenuGridItem,
 * CartItemContent, CartItemsContent, ComboItemsContent).
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import it.cytelin.pos.PosApp
import it.cytelin.pos.core.KLang
import it.cytelin.pos.core.KT
import it.cytelin.pos.core.Sync
import it.cytelin.pos.core.Upsell
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.Settings
import it.cytelin.pos.ui.total
import kotlinx.coroutines.launch

/** Le schermate del cliente, scelte da vm.screen. */
@Composable
fun KioskCustomer(vm: KioskViewModel) {
    val s by vm.pos.settings.collectAsState()
    // KColors is rebuilt only when the settings value changes, so every screen below shares one
    // colour set derived from s.kioskTheme.
    val c = remember(s) { KColors(s.kioskTheme) }
    Box(Modifier.fillMaxSize().background(c.ground)) {
        // vm.screen picks exactly one screen; any value not listed here, including the initial
        // one, shows the welcome page.
        when (vm.screen) {
            KScreen.MENU -> MenuScreen(vm, c, s)
            // If the screen says PRODUCT but no product is open, the menu is drawn instead, so a
            // cleared vm.product never leaves a blank screen.
            KScreen.PRODUCT -> vm.product?.let { ProductScreen(vm, c, s, it) } ?: MenuScreen(vm, c, s)
            KScreen.COMBO -> ComboScreen(vm, c, s)
            // The suggestions page replaces the cart while vm.suggestOpen is true; the screen
            // value stays CART throughout.
            KScreen.CART -> if (vm.suggestOpen) SuggestScreen(vm, c, s) else CartScreen(vm, c, s)
            // Waiting screen shown while the card terminal handles the payment.
            KScreen.PAY -> PayScreen(vm, c, s)
            // Final screen with the order number.
            KScreen.DONE -> DoneScreen(vm, c, s)
            else -> WelcomeScreen(vm, c, s)
        }
        // Messaggio breve al cliente: un tocco lo chiude.
        vm.notice?.let { n ->
            Box(
                Modifier.align(Alignment.TopCenter).padding(top = 140.dp, start = 60.dp, end = 60.dp)
                    .clip(RoundedCornerShape(28.dp)).background(c.dark)
                    .clickable { vm.notice = null }.padding(28.dp)
            ) { KText(n, 30, c.onDark, weight = FontWeight.SemiBold, align = TextAlign.Center) }
        }
    }
}

/** Testo del kiosk: dimensione in sp sul riferimento 1080 px, famiglia scelta dal peso. */
@Composable
fun KText(
    raw: String,
    size: Int,
    color: Color,
    modifier: Modifier = Modifier,
    weight: FontWeight? = null,
    lineHeight: Int? = null,
    maxLines: Int = Int.MAX_VALUE,
    align: TextAlign? = null,
) {
    // A missing weight falls back to Normal, and the same weight picks the font family through
    // KioskFonts.of, so family and weight never disagree.
    val w = weight ?: FontWeight.Normal
    // Without an explicit lineHeight, the line height is 1.2 times the size. For example, size 30
    // gives 36 sp. Overlong text past maxLines is cut with an ellipsis.
    Text(
        raw, modifier, color = color, fontSize = size.sp, fontWeight = w, fontFamily = KioskFonts.of(w),
        lineHeight = lineHeight?.sp ?: ((size * 1.2f).sp), maxLines = maxLines, overflow = TextOverflow.Ellipsis,
        textAlign = align,
    )
}

/** Colore di un prodotto: il suo, altrimenti quello della sua categoria. */
fun productColor(p: Product, cats: List<Category>): Long =
    p.color ?: cats.firstOrNull { it.id == p.categoryId }?.color ?: 0xFF3D5A80

/** Riquadro di un prodotto: la foto se c'è, altrimenti il colore con l'iniziale del nome. */
@Composable
fun ProductTile(name: String, color: Long, modifier: Modifier, nameSize: Int, imageRef: String, iconSize: Int) {
    // Only references that Sync.isImageHash accepts are loaded; any other string, including an
    // empty one, gives null and the coloured tile with the initial.
    val bitmap = if (Sync.isImageHash(imageRef)) {
        // The application context is cast to PosApp to reach its image store, so this composable
        // needs the app's Application class to be PosApp.
        val images = (LocalContext.current.applicationContext as PosApp).images
        // Collecting the store's revision makes the tile reload after the image store changes,
        // since the version is a key of produceState below.
        val version by images.revision.collectAsState()
        // produceState starts at null, so the first frames show the initial letter until
        // images.bitmap returns. It restarts when imageRef or version changes. iconSize is the
        // size passed to the store.
        produceState<ImageBitmap?>(null, imageRef, version) {
            value = images.bitmap(imageRef, iconSize)?.asImageBitmap()
        }.value
    } else null
    // The colour background stays under the photo, so it shows while the image is loading or when
    // it is missing.
    Box(modifier.background(Color(color)), contentAlignment = Alignment.Center) {
        if (bitmap != null) {
            // Crop fills the whole box, trimming the photo edges instead of leaving bars.
            Image(bitmap, contentDescription = name, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            // Only the first character of the trimmed name is drawn, in capitals. An empty name
            // draws nothing, which is what the welcome photos rely on by passing "".
            KText(name.trim().take(1).uppercase(), nameSize, Color.White.copy(alpha = 0.9f), weight = FontWeight.ExtraBold, maxLines = 1)
        }
    }
}

/** Pulsante grande del kiosk. */
@Composable
private fun KButton(text: String, back: Color, ink: Color, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    // A disabled button keeps its colour at 40% alpha and ignores taps; the 40 dp corner radius
    // gives the pill shape used across the kiosk.
    Box(
        modifier.clip(RoundedCornerShape(40.dp)).background(if (enabled) back else back.copy(alpha = 0.4f))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick).padding(horizontal = 36.dp, vertical = 26.dp),
        contentAlignment = Alignment.Center,
    ) { KText(text, 32, ink, weight = FontWeight.Bold, maxLines = 2, align = TextAlign.Center) }
}

/** Più/meno con la quantità in mezzo. */
@Composable
fun Stepper(c: KColors, qty: Int, size: Int, onMinus: () -> Unit, onPlus: () -> Unit) {
    // All sizes derive from the one size argument, so one number scales the whole stepper.
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Each button is a circle of size dp. Here it carries a minus glyph.
        StepButton("−", c, size, onMinus)
        // The count uses 0.45 of the size in sp and a fixed width of 0.9 of the size in dp. With
        // size 88 that is 39 sp text in a 79 dp slot, so the buttons do not shift as the count
        // grows.
        KText("$qty", (size * 0.45f).toInt(), c.ink, Modifier.width((size * 0.9f).dp), weight = FontWeight.Bold, align = TextAlign.Center)
        // The plus button mirrors the minus one and only reports the tap; the caller decides the
        // bounds.
        StepButton("+", c, size, onPlus)
    }
}

/**
 * Round dark button with a glyph at half its size. The stepper and the combo remove button in the
 * cart both use it.
 */
@Composable
private fun StepButton(sign: String, c: KColors, size: Int, onClick: () -> Unit) {
    // The clip comes before the background and clickable, so both the fill and the touch ripple
    // are circular.
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(c.dark).clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { KText(sign, (size * 0.5f).toInt(), c.onDark, weight = FontWeight.Bold) }
}

/** Scelta della lingua: una pillola per lingua. */
@Composable
private fun LangRow(vm: KioskViewModel, c: KColors) {
    // The pills sit in a plain Row, so the entries of KLang must fit the screen width.
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // Every KLang entry gets a pill. Tapping one sets vm.lang, and the selected one is drawn
        // dark.
        KLang.entries.forEach { l ->
            val on = vm.lang == l
            Box(
                Modifier.clip(RoundedCornerShape(30.dp)).background(if (on) c.dark else c.card)
                    .clickable(role = Role.Button) { vm.lang = l }.padding(horizontal = 22.dp, vertical = 12.dp)
            ) { KText(l.label, 24, if (on) c.onDark else c.ink, weight = FontWeight.SemiBold) }
        }
    }
}

/** Benvenuto: foto a rotazione, nome, lingua e "Tocca per ordinare"; tocco lungo sul nome = area riservata. */
@Composable
private fun WelcomeScreen(vm: KioskViewModel, c: KColors, s: Settings) {
    // vm.welcomeImages(s) gives the carousel photos. It is evaluated again on each recomposition.
    val photos = vm.welcomeImages(s)
    // The index is remembered per photos list, so a new list starts again from the first photo.
    val index = remember(photos) { mutableStateOf(0) }
    // The effect hands the index state to vm.photoRotation. It is cancelled and relaunched
    // whenever the photo list changes.
    LaunchedEffect(photos) { vm.photoRotation(photos, s, index) }
    // The whole column is clickable, so a tap anywhere that the inner gesture does not consume
    // starts the order.
    Column(Modifier.fillMaxSize().clickable { vm.start() }, horizontalAlignment = Alignment.CenterHorizontally) {
        // pointerInput keyed on Unit keeps a single gesture loop for the composable's life. Each
        // gesture runs awaitHold with 3000 and opens the admin login from its callback, limited to
        // the name block.
        Column(
            Modifier.fillMaxWidth().pointerInput(Unit) { awaitEachGesture { awaitHold(3000) { vm.openAdminLogin() } } }
                .padding(top = 60.dp, start = 60.dp, end = 60.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The logo is shown only when vm.logoImage() returns a non-empty reference.
            val logo = vm.logoImage()
            // Circular 180 dp logo, decoded at 360. vm.theme.card is the fallback colour behind
            // it.
            if (logo.isNotEmpty()) ProductTile(vm.shopName(s), vm.theme.card, Modifier.size(180.dp).clip(CircleShape), 80, logo, 360)
            KText(vm.shopName(s), 52, c.ink, weight = FontWeight.ExtraBold, maxLines = 2, align = TextAlign.Center)
        }
        // getOrNull makes an empty list, or an index past its end, fall back to a 120 dp gap
        // instead of failing.
        photos.getOrNull(index.value)?.let {
            // An empty name and a black fill mean a photo that has not loaded shows as a plain
            // dark rounded block. It is decoded at 1080.
            ProductTile("", 0xFF000000, Modifier.padding(40.dp).fillMaxWidth().height(640.dp).clip(RoundedCornerShape(48.dp)), 10, it, 1080)
        } ?: Spacer(Modifier.height(120.dp))
        // Large headline with an explicit 112 line height, tighter than the default 1.2 times size
        // would give.
        KText(vm.t(KT.HERO), 110, c.ink, Modifier.padding(horizontal = 60.dp), weight = FontWeight.ExtraBold, lineHeight = 112)
        Spacer(Modifier.height(24.dp))
        KText(vm.t(KT.HERO_SUB), 34, c.muted, Modifier.padding(horizontal = 60.dp), align = TextAlign.Center)
        // The weighted spacer takes all free height, pushing the start button, languages and notes
        // to the bottom.
        Spacer(Modifier.weight(1f))
        // The button duplicates the tap-anywhere start with a visible target.
        KButton(vm.t(KT.START), c.accent, c.onAccent, Modifier.padding(horizontal = 60.dp).fillMaxWidth()) { vm.start() }
        Spacer(Modifier.height(28.dp))
        // A language pill's own clickable takes the tap, so choosing a language does not start the
        // order.
        LangRow(vm, c)
        Spacer(Modifier.height(20.dp))
        KText(vm.t(KT.ONLY_TAKEAWAY), 26, c.muted)
        // The demo label appears only while the kioskDemo setting is on.
        if (s.kioskDemo) KText(vm.t(KT.DEMO), 26, c.accent, weight = FontWeight.Bold)
        Spacer(Modifier.height(40.dp))
    }
}

/** Barra in alto: nome del locale, lingua e "Ricomincia". */
@Composable
private fun TopBar(vm: KioskViewModel, c: KColors, s: Settings, title: String = vm.shopName(s), back: (() -> Unit)? = null) {
    // The title gets weight 1f, so it takes the space left by the buttons and is cut to one line.
    Row(Modifier.fillMaxWidth().background(c.card).padding(24.dp), verticalAlignment = Alignment.CenterVertically) {
        // The back arrow and its gap appear only when a back action is passed. The welcome-less
        // menu screen has none.
        back?.let { KButton("←", c.ground, c.ink, onClick = it); Spacer(Modifier.width(16.dp)) }
        KText(title, 38, c.ink, Modifier.weight(1f), weight = FontWeight.ExtraBold, maxLines = 1)
        // Restart is always present and calls vm.reset().
        KButton(vm.t(KT.RESTART), c.ground, c.ink) { vm.reset() }
    }
}

/** Barra del carrello in basso, solo con articoli. */
@Composable
private fun CartBar(vm: KioskViewModel, c: KColors, lines: List<OrderLine>) {
    // The item count is the summed quantity converted with toInt. The bar is skipped entirely when
    // it is zero or less, for example with an empty cart.
    val n = lines.sumOf { it.qty }.toInt()
    if (n <= 0) return
    Row(
        Modifier.fillMaxWidth().background(c.dark).clickable(role = Role.Button) { vm.openCart() }.padding(32.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The left column takes the free width, so the total and the button stay packed on the
        // right.
        Column(Modifier.weight(1f)) {
            KText(vm.t(KT.YOUR_ORDER), 30, c.onDark, weight = FontWeight.Bold)
            // The singular text is used only for exactly one item; any other count goes into the
            // plural text.
            KText(if (n == 1) vm.t(KT.ITEMS_1) else vm.t(KT.ITEMS_N, n), 26, c.onDark)
        }
        // The total sums OrderLine.total() over every line passed in.
        KText(lines.sumOf { it.total() }.toEuro() + " €", 40, c.onDark, weight = FontWeight.ExtraBold)
        Spacer(Modifier.width(24.dp))
        // The button and the whole bar both open the cart.
        KButton(vm.t(KT.GO_TO_CART), c.accent, c.onAccent) { vm.openCart() }
    }
}

/** Id della voce "Menu" fra le categorie. */
private const val MENUS_ID = "__menus__"

/** Categorie a sinistra, prodotti (o menù) a destra, carrello in basso. */
@Composable
private fun MenuScreen(vm: KioskViewModel, c: KColors, s: Settings) {
    // Collecting these flows recomposes the menu whenever categories, products or cart lines
    // change.
    val allCats by vm.pos.categories.collectAsState()
    val allProducts by vm.pos.products.collectAsState()
    val lines by vm.pos.lines.collectAsState()
    // The value is read only to subscribe. Menus changing recomposes this screen even though the
    // list is used through vm.usableMenus() below.
    vm.pos.menus.collectAsState().value
    // Deleted categories are dropped. The rest are ordered by position, with ties broken by name.
    val cats = allCats.filter { !it.deleted }.sortedWith(compareBy({ it.position }, { it.name }))
    // Visible products follow the same position-then-name order, so the grid is stable between
    // recompositions.
    val visible = vm.visibleProducts(cats, allProducts.filter { !it.deleted }, s)
        .sortedWith(compareBy({ it.position }, { it.name }))
    // Each usable menu is paired with, per slot, the first available product among its choices.
    // Slots with no available choice are left out of that list.
    val menus = vm.usableMenus().map { (m, slots) ->
        m to slots.mapNotNull { sl -> sl.choices.firstNotNullOfOrNull { vm.available(it.productId) } }
    }
    // A synthetic "Menu" category with MENUS_ID is put first, only when at least one menu is
    // usable. It carries the theme accent colour.
    val shown = (if (menus.isNotEmpty()) listOf(Category(MENUS_ID, 0, vm.t(KT.MENU), "", color = vm.theme.accent)) else emptyList()) +
        vm.visibleCategories(cats, visible)
    // The saved selection is kept only if it is still shown. Otherwise the first shown category is
    // used, and with none the empty string.
    val selected = vm.selectedCategoryId?.takeIf { id -> shown.any { it.id == id } } ?: shown.firstOrNull()?.id.orEmpty()
    val catalog = vm.catalog(allCats, allProducts, s)
    // Quantities per product come from lines that have a productId; lines without one are skipped.
    // For example, two lines of one product with qty 1 and 2 give 3. This drives the card badge
    // and border.
    val qty = lines.filter { it.productId != null }.groupBy { it.productId!! }.mapValues { (_, l) -> l.sumOf { it.qty }.toInt() }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, c, s)
        // With no category to show, a centred message replaces the two-column layout.
        if (shown.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                KText(vm.t(KT.NOTHING_HERE), 36, c.ink, Modifier.padding(60.dp), align = TextAlign.Center)
            }
        } else Row(Modifier.weight(1f)) {
            // Fixed 180 dp rail of categories on the left.
            LazyColumn(
                Modifier.width(180.dp).fillMaxHeight(), contentPadding = androidx.compose.foundation.layout.PaddingValues(14.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // CategoryItemContent returns the item body as a lambda, invoked here with the
                // lazy item scope and the index.
                items(shown.size, contentType = MenuItemsContentType({ MenuItemsDefaultKey(it as Category) }, shown)) {
                    CategoryItemContent(shown, selected, c, vm)(this, it)
                }
            }
            // Products of the selected category. This is empty when the Menu entry is selected,
            // since no product has MENUS_ID as its category.
            val items = visible.filter { it.categoryId == selected }
            Column(Modifier.weight(1f).fillMaxHeight()) {
                Column(Modifier.padding(start = 20.dp, top = 20.dp)) {
                    // Heading is the selected category's name, or empty if none matches.
                    KText(shown.firstOrNull { it.id == selected }?.name.orEmpty(), 40, c.ink, weight = FontWeight.ExtraBold, maxLines = 1)
                    KText(
                        when {
                            // The count line reports menus on the Menu entry and products
                            // otherwise, with singular text only for exactly one.
                            selected == MENUS_ID -> if (menus.size == 1) vm.t(KT.MENUS_1) else vm.t(KT.MENUS_N, menus.size)
                            items.size == 1 -> vm.t(KT.PRODUCTS_1)
                            else -> vm.t(KT.PRODUCTS_N, items.size)
                        }, 24, c.muted,
                    )
                }
            // Two grids share the same layout. Only the data and the cell drawer differ.
            if (selected == MENUS_ID) {
                LazyVerticalGrid(
                    GridCells.Fixed(2), Modifier.weight(1f),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Menu cells are keyed by menu id and each spans one of the two columns.
                    items(
                        menus.size, MenuGridKey({ it.first.id }, menus),
                        MenuGridSpan({ _, _ -> GridItemSpan(1) }, menus), MenuGridContentType(MenuGridDefaultContentType, menus),
                    ) { MenuGridItem(menus, vm, c)(this, it) }
                }
            } else {
                LazyVerticalGrid(
                    GridCells.Fixed(2), Modifier.weight(1f),
                    contentPadding = androidx.compose.foundation.layout.PaddingValues(20.dp),
                    verticalArrangement = Arrangement.spacedBy(20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp),
                ) {
                    // Product cells are keyed by product id. ProductGridItem gets the quantity map
                    // and catalog to build each card.
                    items(
                        items.size, ProductGridKey({ it.id }, items),
                        ProductGridSpan({ _, _ -> GridItemSpan(1) }, items), ProductGridContentType(ProductGridDefaultContentType, items),
                    ) { ProductGridItem(items, vm, c, s, allCats, qty, catalog)(this, it) }
                }
            }
            }
        }
        // The cart bar sits under the content and draws nothing while the cart is empty.
        CartBar(vm, c, lines)
    }
}

/** Scheda di un prodotto nella griglia: tocco = scheda, "+" = aggiunta diretta. */
@Composable
fun ProductCard(vm: KioskViewModel, c: KColors, s: Settings, p: Product, color: Long, qty: Int, soldOut: Boolean) {
    // The border is always 4 dp wide and takes the card colour when the quantity is zero, so it
    // only shows once the product is in the cart, without changing the card size.
    Column(
        Modifier.clip(RoundedCornerShape(32.dp)).background(c.card)
            .border(BorderStroke(4.dp, if (qty > 0) c.accent else c.card), RoundedCornerShape(32.dp))
            .clickable(enabled = !soldOut, role = Role.Button) { if (vm.hasOptions(p)) vm.openProduct(p) else vm.quickAdd(p) }
            .padding(16.dp),
    ) {
        Box {
            // Product tile decoded at 400 with a 110 sp fallback initial.
            ProductTile(p.name, color, Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(24.dp)), 110, p.image, 400)
            // The quantity badge in the top corner appears only when this product is already in
            // the cart.
            if (qty > 0) Box(
                Modifier.align(Alignment.TopEnd).padding(10.dp).size(56.dp).clip(CircleShape).background(c.accent),
                contentAlignment = Alignment.Center,
            ) { KText("$qty", 28, c.onAccent, weight = FontWeight.Bold) }
        }
        Spacer(Modifier.height(14.dp))
        // Fixed 76 dp for two 36 sp lines keeps prices aligned across cards whose names take one
        // or two lines.
        KText(p.name, 30, c.ink, Modifier.height(76.dp), weight = FontWeight.SemiBold, lineHeight = 36, maxLines = 2)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A sold-out product shows its label in place of both the price and the add button.
            if (soldOut) {
                KText(vm.t(KT.SOLD_OUT_TODAY), 26, c.muted, Modifier.weight(1f), weight = FontWeight.Bold)
            } else {
                // The price is read for the price list chosen in settings.
                KText(p.price(s.priceList).toEuro() + " €", 32, c.ink, Modifier.weight(1f), weight = FontWeight.Bold)
                // The plus button always calls quickAdd, without the hasOptions check of the card
                // tap.
                Box(
                    Modifier.size(64.dp).clip(CircleShape).background(c.accent).clickable(role = Role.Button) { vm.quickAdd(p) },
                    contentAlignment = Alignment.Center,
                ) { KText("+", 40, c.onAccent, weight = FontWeight.Bold) }
            }
        }
    }
}

/** Scheda di un menù: foto, nome, prezzo "da", risparmio e cosa contiene. */
@Composable
fun MenuCard(vm: KioskViewModel, c: KColors, m: Menu, mp: List<Product>) {
    // The card draws nothing if the menu is no longer among vm.usableMenus(); otherwise it reuses
    // that entry's slots.
    val slots = vm.usableMenus().firstOrNull { it.first.id == m.id }?.second ?: return
    // The saving comes from the menu's three discount amounts for the current price list. The
    // offer badge and the saving line appear only when it is above zero.
    val save = Upsell.menuDiscount(listOf(m.discount1Cents, m.discount2Cents, m.discount3Cents), vm.settings.priceList)
    Column(
        Modifier.clip(RoundedCornerShape(32.dp)).background(c.card).clickable(role = Role.Button) { vm.openMenu(m) }.padding(16.dp),
    ) {
        Box {
            // The photo comes from vm.menuImage(slots), with a fixed colour behind it.
            ProductTile(m.name, 0xFFCC3D1A, Modifier.fillMaxWidth().height(220.dp).clip(RoundedCornerShape(24.dp)), 110, vm.menuImage(slots), 400)
            if (save > 0) Box(Modifier.padding(10.dp).clip(RoundedCornerShape(16.dp)).background(c.accent).padding(horizontal = 14.dp, vertical = 6.dp)) {
                KText(vm.t(KT.OFFER), 22, c.onAccent, weight = FontWeight.Bold)
            }
        }
        Spacer(Modifier.height(14.dp))
        KText(m.name, 30, c.ink, weight = FontWeight.SemiBold, maxLines = 2)
        // The contents line lists the names in mp, joined with the localized AND text, only when
        // the list is non-empty.
        if (mp.isNotEmpty()) KText(vm.t(KT.WITH, mp.joinToString(vm.t(KT.AND)) { it.name }), 24, c.muted, maxLines = 2)
        // The "from" price is computed by vm.menuFrom for this menu and its slots.
        KText(vm.t(KT.FROM, vm.menuFrom(m, slots).toEuro()), 32, c.ink, weight = FontWeight.Bold)
        if (save > 0) KText(vm.t(KT.SAVE, save.toEuro()), 24, c.accent, weight = FontWeight.SemiBold)
    }
}

/** Scheda del prodotto aperto: varianti, quantità, "Fallo diventare menu" e "Aggiungi". */
@Composable
private fun ProductScreen(vm: KioskViewModel, c: KColors, s: Settings, p: Product) {
    val cats by vm.pos.categories.collectAsState()
    // Read only to subscribe, so the add-on list below refreshes when variants change.
    vm.pos.variants.collectAsState().value
    Column(Modifier.fillMaxSize()) {
        // The back arrow closes the product page rather than resetting the order.
        TopBar(vm, c, s, p.name) { vm.closeProduct() }
        // The middle area scrolls, while the quantity and add row below stays fixed.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(40.dp), verticalArrangement = Arrangement.spacedBy(20.dp)) {
            ProductTile(p.name, productColor(p, cats), Modifier.fillMaxWidth().height(480.dp).clip(RoundedCornerShape(40.dp)), 200, p.image, 1080)
            KText(p.name, 48, c.ink, weight = FontWeight.ExtraBold)
            if (p.description.isNotBlank()) KText(p.description, 28, c.muted)
            KText(p.price(s.priceList).toEuro() + " €", 40, c.ink, weight = FontWeight.Bold)
            // Each add-on group gets a heading: the remove text for removal groups, otherwise the
            // group name, or the generic add-ons text when the name is blank.
            vm.addonsFor(p).forEach { (group, vs) ->
                KText(
                    if (vm.isRemoveGroup(group)) vm.t(KT.REMOVE_SOMETHING) else group.ifBlank { vm.t(KT.ADDONS) },
                    32, c.ink, weight = FontWeight.Bold,
                )
                vs.forEach { v ->
                    val on = v.id in vm.chosenAddons
                    Row(
                        Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(if (on) c.dark else c.card)
                            .clickable(role = Role.Checkbox) { vm.toggleAddon(v.id) }.padding(24.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        KText(v.name, 30, if (on) c.onDark else c.ink, Modifier.weight(1f), weight = FontWeight.SemiBold)
                        // Variants with a positive price show it with a plus sign; zero or less
                        // shows the free text.
                        KText(if (v.priceCents > 0) "+ " + v.priceCents.toEuro() + " €" else vm.t(KT.FREE), 28, if (on) c.onDark else c.muted)
                    }
                }
            }
            // The switch-to-menu button appears only when vm.menuOf(p) finds a menu.
            if (vm.menuOf(p) != null) KButton(vm.t(KT.MAKE_IT_MENU), c.dark, c.onDark, Modifier.fillMaxWidth()) { vm.startCombo() }
        }
        Row(Modifier.fillMaxWidth().background(c.card).padding(32.dp), verticalAlignment = Alignment.CenterVertically) {
            // Minus never goes below 1: at 1 it stays 1. Plus has no upper bound here.
            Stepper(c, vm.productQty, 88, { vm.productQty = (vm.productQty - 1).coerceAtLeast(1) }, { vm.productQty += 1 })
            Spacer(Modifier.width(32.dp))
            // The label shows vm.unitWithAddons(p) times the quantity. For example, a unit of 450
            // with quantity 3 passes 1350 to toEuro. The button adds the current product.
            KButton(vm.t(KT.ADD, (vm.unitWithAddons(p) * vm.productQty).toEuro()), c.accent, c.onAccent, Modifier.weight(1f)) { vm.addCurrent() }
        }
    }
}

/** Wizard del menù: un passo per slot, scelta fra i prodotti disponibili. */
@Composable
private fun ComboScreen(vm: KioskViewModel, c: KColors, s: Settings) {
    val cats by vm.pos.categories.collectAsState()
    // Without an active combo menu the screen draws nothing.
    val (menu, slots) = vm.comboMenu() ?: return
    // The ask list holds the indexes of the slots that are actually asked. comboStep points into
    // it, not into slots.
    val ask = vm.comboAsk()
    // A step past the end of the ask list draws nothing.
    val slotIndex = ask.getOrNull(vm.comboStep) ?: return
    // The slot is read from the full slot list by the index the ask list gave.
    val slot = slots[slotIndex]
    // Only available products are offered, each paired with its slot surcharge. The list is typed
    // as Any? items for the ComboItems helpers.
    val choices: List<Any?> = slot.choices.mapNotNull { ch -> vm.available(ch.productId)?.let { it to ch.extraCents } }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, c, s, menu.name) { vm.comboBack() }
        Column(Modifier.padding(horizontal = 40.dp, vertical = 24.dp)) {
            // The step is shown counting from one. For example, comboStep 0 with three asked slots
            // reads as step 1 of 3.
            KText(vm.t(KT.STEP_OF, vm.comboStep + 1, ask.size), 26, c.muted, weight = FontWeight.SemiBold)
            KText(slot.name, 44, c.ink, weight = FontWeight.ExtraBold)
        }
        LazyVerticalGrid(
            GridCells.Fixed(3), Modifier.weight(1f),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(20.dp),
            verticalArrangement = Arrangement.spacedBy(20.dp), horizontalArrangement = Arrangement.spacedBy(20.dp),
        ) {
            // Three columns and no item key. Each cell knows the slot index so its pick goes to
            // the right slot.
            items(
                choices.size, null,
                ComboItemsSpan({ _, _ -> GridItemSpan(1) }, choices), ComboItemsContentType(ComboItemsDefaultKey, choices),
            ) { ComboItemsContent(choices, vm, slotIndex, c, cats, s)(this, it) }
        }
        Row(Modifier.fillMaxWidth().background(c.card).padding(32.dp), verticalAlignment = Alignment.CenterVertically) {
            // The running total comes from vm.comboTotal().
            KText(vm.t(KT.TOTAL, vm.comboTotal().toEuro() + " €"), 34, c.ink, Modifier.weight(1f), weight = FontWeight.Bold)
            // Only optional slots can be skipped; picking null records no product for this step.
            if (!slot.required) KButton(vm.t(KT.NO_THANKS), c.dark, c.onDark) { vm.comboPick(null) }
        }
    }
}

/** Carrello: menù composti, righe singole, totale e pagamento. */
@Composable
private fun CartScreen(vm: KioskViewModel, c: KColors, s: Settings) {
    val lines by vm.pos.lines.collectAsState()
    val products by vm.pos.products.collectAsState()
    val cats by vm.pos.categories.collectAsState()
    // Products are indexed by id so each cart row can look up its image and colour.
    val byId = products.associateBy { it.id }
    // Lines with zero or negative quantity are ignored everywhere on this screen, including the
    // total and the pay button.
    val live = lines.filter { it.qty > 0 }
    // Each line that belongs to a menu maps to its combo; distinct leaves one entry per combo, so
    // a three-line menu is listed once.
    val combos: List<Any?> = live.mapNotNull { vm.menuOfLine[it.id] }.distinct()
    // Singles are the live lines that vm.menuOfLine does not assign to any combo.
    val singles = live.filter { it.id !in vm.menuOfLine }
    Column(Modifier.fillMaxSize()) {
        TopBar(vm, c, s, vm.t(KT.YOUR_ORDER)) { vm.backToMenu() }
        if (live.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { KText(vm.t(KT.CART_EMPTY), 36, c.muted) }
        } else LazyColumn(
            Modifier.weight(1f), contentPadding = androidx.compose.foundation.layout.PaddingValues(24.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Combos come first in the list and have no item keys.
            items(combos.size, contentType = CartItemsContentType({ null }, combos)) {
                CartItemsContent(combos, vm, c, live, byId, cats)(this, it)
            }
            // Single lines follow, keyed by line id.
            items(singles.size, CartItemKey({ it.id }, singles), CartItemContentType({ null }, singles)) {
                CartItemContent(singles, c, byId, cats, vm)(this, it)
            }
        }
        Column(Modifier.fillMaxWidth().background(c.dark).padding(32.dp)) {
            // The total counts only live lines, matching what is listed above.
            KText(vm.t(KT.TOTAL, live.sumOf { it.total() }.toEuro() + " €"), 44, c.onDark, weight = FontWeight.ExtraBold)
            Spacer(Modifier.height(20.dp))
            // The demo pay text is used only when demo mode is on and the POS is not active. The
            // button is disabled with an empty cart. Checkout receives the current products.
            KButton(
                vm.t(if (s.kioskDemo && !s.posActive) KT.PAY_DEMO else KT.PAY_CARD), c.accent, c.onAccent,
                Modifier.fillMaxWidth(), enabled = live.isNotEmpty(),
            ) { vm.checkout(products) }
        }
    }
}

/** Proposte prima di pagare ("Ti manca qualcosa?"), una volta per ordine. */
@Composable
private fun SuggestScreen(vm: KioskViewModel, c: KColors, s: Settings) {
    val products by vm.pos.products.collectAsState()
    val cats by vm.pos.categories.collectAsState()
    val lines by vm.pos.lines.collectAsState()
    // remember without keys captures the item count from the first composition, so later additions
    // can be detected against it.
    val start = remember { lines.sumOf { it.qty } }
    // The proposals come from vm.suggestions with the current products.
    val list = vm.suggestions(products)
    Column(Modifier.fillMaxSize().padding(40.dp), verticalArrangement = Arrangement.spacedBy(24.dp)) {
        KText(vm.t(KT.MISSING_SOMETHING), 56, c.ink, weight = FontWeight.ExtraBold)
        KText(vm.t(KT.MISSING_SUB), 30, c.muted)
        list.forEach { p ->
            Box(Modifier.fillMaxWidth().height(420.dp)) { ProductCard(vm, c, s, p, productColor(p, cats), 0, false) }
        }
        // The weighted spacer pushes the closing button to the bottom.
        Spacer(Modifier.weight(1f))
        // For example, a start of 3 items that becomes 4 after a quick add switches the button
        // text to the "done" version.
        val added = lines.sumOf { it.qty } > start
        KButton(vm.t(if (added) KT.DONE_BACK else KT.NO_THANKS_BACK), c.dark, c.onDark, Modifier.fillMaxWidth()) { vm.closeSuggestions() }
    }
}

/** Attesa del pagamento sul terminale. */
@Composable
private fun PayScreen(vm: KioskViewModel, c: KColors, s: Settings) {
    // The amount is recomputed from the live lines while the terminal works.
    val lines by vm.pos.lines.collectAsState()
    Column(
        Modifier.fillMaxSize().padding(60.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(30.dp, Alignment.CenterVertically),
    ) {
        KText(vm.t(KT.TO_PAY), 40, c.muted, weight = FontWeight.SemiBold)
        // The due amount counts only lines with a positive quantity, the same rule the cart uses.
        KText(lines.filter { it.qty > 0 }.sumOf { it.total() }.toEuro() + " €", 110, c.ink, weight = FontWeight.ExtraBold)
        // In demo mode without an active POS only the demo label is shown; otherwise the card
        // prompt and the cancel hint are shown.
        if (s.kioskDemo && !s.posActive) KText(vm.t(KT.DEMO), 30, c.accent, weight = FontWeight.Bold, align = TextAlign.Center)
        else {
            KText(vm.t(KT.TAP_CARD), 44, c.ink, weight = FontWeight.Bold, align = TextAlign.Center)
            KText(vm.t(KT.CANCEL_HINT), 28, c.muted, align = TextAlign.Center)
        }
    }
}

/** Grazie: il numero d'ordine; un tocco riparte. */
@Composable
private fun DoneScreen(vm: KioskViewModel, c: KColors, s: Settings) {
    // A tap anywhere resets the kiosk for the next customer.
    Column(
        Modifier.fillMaxSize().clickable { vm.reset() }.padding(60.dp), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(28.dp, Alignment.CenterVertically),
    ) {
        KText(vm.t(KT.THANKS), 90, c.ink, weight = FontWeight.ExtraBold)
        KText(vm.t(KT.PAY_OK), 36, c.muted)
        KText(vm.t(KT.YOUR_NUMBER), 36, c.ink, weight = FontWeight.SemiBold)
        Box(Modifier.clip(RoundedCornerShape(48.dp)).background(c.accent).padding(horizontal = 80.dp, vertical = 30.dp)) {
            // The order number text comes from vm.doneLabel.
            KText(vm.doneLabel, 150, c.onAccent, weight = FontWeight.ExtraBold)
        }
        // vm.doneProblem, when set, replaces the message and is drawn in the accent colour.
        // Otherwise the kiosk_done_message setting is used, and when it is blank the default
        // receipt text.
        KText(
            vm.doneProblem ?: s.get("kiosk_done_message").ifBlank { vm.t(KT.TAKE_RECEIPT) },
            32, if (vm.doneProblem != null) c.accent else c.ink, align = TextAlign.Center,
        )
        // Reminds the customer that tapping starts a new order.
        KText(vm.t(KT.NEW_ORDER), 28, c.muted)
    }
}

/** Preavviso d'inattività sopra la schermata: un tocco fa continuare. */
@Composable
fun IdleWarning(vm: KioskViewModel, secondsLeft: Int, onTap: () -> Unit) {
    // The colours come straight from vm.theme, so the overlay can be drawn over any screen.
    val c = KColors(vm.theme)
    // The dimmed overlay covers the screen and takes every tap. Any tap, on the backdrop or the
    // button, calls onTap.
    Box(Modifier.fillMaxSize().background(Color(0x99000000)).clickable(onClick = onTap), contentAlignment = Alignment.Center) {
        Column(
            Modifier.padding(60.dp).clip(RoundedCornerShape(48.dp)).background(c.card).padding(60.dp),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(24.dp),
        ) {
            KText(vm.t(KT.STILL_THERE), 52, c.ink, weight = FontWeight.ExtraBold)
            // The seconds left are supplied by the caller; this composable only displays them.
            KText(vm.t(KT.RESTART_IN, secondsLeft), 32, c.muted, align = TextAlign.Center)
            // The button calls the same onTap as the backdrop.
            KButton(vm.t(KT.CONTINUE), c.accent, c.onAccent, Modifier.fillMaxWidth(), onClick = onTap)
        }
    }
}

/** "Passa a …" sotto una riga del carrello che ha un prodotto superiore. */
@Composable
fun UpgradeChip(vm: KioskViewModel, c: KColors, l: OrderLine, p: Product) {
    // Nothing is drawn when vm.upgradeOf(p) finds no better product.
    val up = vm.upgradeOf(p) ?: return
    // applyLineUpgrade runs in a coroutine tied to this chip's composition, which cancels it if
    // the chip leaves composition.
    val scope = rememberCoroutineScope()
    // The label names the upgrade and the price difference computed by vm.upgradeExtra.
    Box(
        Modifier.padding(top = 10.dp).clip(RoundedCornerShape(24.dp)).background(c.accent)
            .clickable(role = Role.Button) { scope.launch { vm.applyLineUpgrade(l) } }.padding(horizontal = 20.dp, vertical = 10.dp)
    ) { KText(vm.t(KT.SWITCH_TO, up.name, vm.upgradeExtra(p, up).toEuro()), 24, c.onAccent, weight = FontWeight.SemiBold, maxLines = 1) }
}

/** Un menù composto nel carrello: le sue righe, il totale e la quantità. */
@Composable
fun ComboCartRow(vm: KioskViewModel, c: KColors, combo: ComboInCart, lines: List<OrderLine>, byId: Map<String, Product>, cats: List<Category>) {
    // The first line's product supplies the tile's photo and colour. If it is missing, a fixed
    // colour and an empty image give the initial of the menu name.
    val first = lines.firstOrNull()?.productId?.let { byId[it] }
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(32.dp)).background(c.card).padding(24.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Small 150 dp tile, decoded at the same size.
        ProductTile(
            combo.name, if (first != null) productColor(first, cats) else 0xFF3D5A80,
            Modifier.size(150.dp).clip(RoundedCornerShape(24.dp)), 80, first?.image ?: "", 150,
        )
        Spacer(Modifier.width(28.dp))
        Column(Modifier.weight(1f)) {
            KText(combo.name, 34, c.ink, weight = FontWeight.Bold, maxLines = 2)
            // Each line of the menu is listed as one muted bullet under the menu name.
            lines.forEach { KText("· " + it.description, 26, c.muted, maxLines = 1) }
        }
        Column(horizontalAlignment = Alignment.End) {
            // The price is the sum of the totals of the menu's lines.
            KText(lines.sumOf { it.total() }.toEuro() + " €", 38, c.ink, weight = FontWeight.ExtraBold, maxLines = 1)
            Spacer(Modifier.height(14.dp))
            // Il menù si toglie intero.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The quantity is only displayed. There is no plus or minus for a menu, only
                // removal.
                KText("× ${combo.qty}", 30, c.ink, weight = FontWeight.Bold)
                Spacer(Modifier.width(18.dp))
                // The close button reuses the round step button at 88 dp and hands the whole combo
                // to vm.removeCombo.
                StepButton("✕", c, 88) { vm.removeCombo(combo) }
            }
        }
    }
}
