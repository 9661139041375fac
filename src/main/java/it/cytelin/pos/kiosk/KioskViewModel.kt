/*
 * Runs the self-order kiosk flow on top of PosViewModel, which owns the real order lines, payment
 * and settings; this class holds only screen state and per-order bookkeeping. Control moves
 * through `screen`: start() opens MENU, openProduct() opens PRODUCT, startCombo()/openMenu() run
 * the COMBO wizard, and checkout() shows suggestions once, then pay() reaches PAY and finish()
 * reaches DONE. reset() and closeAdmin() return to WELCOME. Every sale passes through available()
 * and catalog(), which rebuild visibility and sold-out state from the current settings. `pos` must
 * be assigned before any other member is used.
 */
package it.cytelin.pos.kiosk

import android.app.Application
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.cytelin.pos.core.KLang
import it.cytelin.pos.core.KT
import it.cytelin.pos.core.KioskCatalog
import it.cytelin.pos.core.KioskOrderNo
import it.cytelin.pos.core.KioskText
import it.cytelin.pos.core.KioskTheme
import it.cytelin.pos.core.KioskVis
import it.cytelin.pos.core.MenuChoice
import it.cytelin.pos.core.MenuSlot
import it.cytelin.pos.core.PasswordHash
import it.cytelin.pos.core.Sync
import it.cytelin.pos.core.Upsell
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.Settings
import it.cytelin.pos.data.Variant
import it.cytelin.pos.ui.PosViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import org.json.JSONArray

/**
 * Stato della modalità kiosk: si appoggia al PosViewModel per ordine e pagamento.
 */
class KioskViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Must be set right after construction: settings, catalog(), available() and every cart action
     * read through it, and touching it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var pos: PosViewModel
    /**
     * Read fresh on each access, so it reflects the latest saved settings; longer methods copy it
     * into a local `s` to work on one consistent snapshot.
     */
    val settings: Settings get() = pos.settings.value
    /** Stile del kiosk dalle impostazioni. */
    val theme: KioskTheme get() = settings.kioskTheme

    // Stato d'interfaccia.
    var screen by mutableStateOf(KScreen.WELCOME)
        /**
         * Only this class changes the screen; back(), reset() and openAdminLogin() all branch on
         * its current value.
         */
        private set
    var lang by mutableStateOf(KLang.IT)
    var selectedCategoryId by mutableStateOf<String?>(null)
    /**
     * Null while a wizard opened by openMenu() is running, which is how comboBack() knows to
     * return to MENU rather than PRODUCT.
     */
    var product by mutableStateOf<Product?>(null)                // prodotto aperto in scheda
        private set
    var productQty by mutableStateOf(1)
    /**
     * Holds variant ids; chosenFor() intersects them with addonsFor(), so ids that are not offered
     * for the open product are ignored.
     */
    var chosenAddons by mutableStateOf<Set<String>>(emptySet())  // varianti scelte nella scheda
    /**
     * Indexes the list from comboAsk(), not combo.slots directly, because the base product's slot
     * is skipped.
     */
    var comboStep by mutableStateOf(0)                           // passo corrente del wizard menù
        private set
    /**
     * A null value records an optional slot the customer skipped; comboItems() adds no line for
     * it.
     */
    var comboPicks by mutableStateOf<Map<Int, String?>>(emptyMap()) // indice dello slot → productId scelto
        private set
    var combo by mutableStateOf<ComboDraft?>(null)               // menù in costruzione (wizard)
        private set
    /** Menù di appartenenza per ogni riga del carrello derivata da un menù. */
    val menuOfLine: SnapshotStateMap<String, ComboInCart> = mutableStateMapOf()
    // offerta di cross-sell "avresti preso anche …" (una volta per ordine).
    var suggestShown by mutableStateOf(false)
    var suggestOpen by mutableStateOf(false)
    var notice by mutableStateOf<String?>(null)                  // messaggio breve al cliente
    /**
     * A second start() that arrives while the first is still inside kioskStartOrder() returns at
     * once.
     */
    private var busy = false       // guardia anti doppio avvio dell'ordine
    /**
     * Kept across retries so a declined payment followed by a new attempt reuses the same order
     * number; cleared by start() and finish().
     */
    private var sessionLabel: String? = null   // etichetta dell'ordine corrente (assegnata al primo pagamento)
    // Esito mostrato a fine ordine: etichetta ed eventuale problema.
    var doneLabel by mutableStateOf("")
        private set
    var doneProblem by mutableStateOf<String?>(null)
        private set
    // inattività: timbrata a ogni tocco.
    var lastTouch by mutableStateOf(SystemClock.elapsedRealtime())
        private set
    fun touched() { lastTouch = SystemClock.elapsedRealtime() }

    /** Testo localizzato nella lingua corrente. */
    fun t(key: KT, vararg args: Any): String = KioskText.t(lang, key, *args)

    /** Vero se la password amministratore è già impostata. */
    val hasPassword: Boolean get() = settings.reportPassword.isNotBlank()

    /** Giorno corrente (yyyyMMdd). */
    fun today(): String = SimpleDateFormat("yyyyMMdd", Locale.ITALY).format(Date())

    /** Catalogo visibile al pubblico, composto dalle impostazioni. */
    fun catalog(
        categories: List<Category> = pos.categories.value,
        products: List<Product> = pos.products.value,
        s: Settings = settings,
    ) = KioskCatalog(
        categories.filter { it.kioskVisible }.map { it.id }.toSet(),
        products.filter { KioskVis.of(it.kioskVis) != KioskVis.AUTO }
            .associate { it.id to KioskVis.of(it.kioskVis) },
        KioskCatalog.parseSoldOut(s.get(KEY_SOLD_OUT), today()),
    )

    /** Nome del punto vendita: kiosk_name, altrimenti company_name, altrimenti "Benvenuto". */
    fun shopName(s: Settings = settings): String =
        s.get(KEY_NAME).trim().ifBlank { s.get("company_name").trim() }.ifBlank { "Benvenuto" }

    /** Prodotti comandabili dal pubblico: visibili + dotati di prezzo (> 0) sul listino. */
    fun visibleProducts(
        categories: List<Category>,
        products: List<Product>,
        s: Settings = settings,
    ): List<Product> {
        // The catalog is built once here and shared by all products in the filter, instead of once
        // per product.
        val c = catalog(categories, products, s)
        return products.filter { p ->
            c.productVisible(p.id, p.categoryId) && p.price(s.priceList) > 0L
        }
    }

    /** Categorie che hanno almeno un prodotto mostrabile. */
    fun visibleCategories(categories: List<Category>, visible: List<Product>): List<Category> {
        // Only categories that own at least one product in `visible` survive, so a category whose
        // products are all hidden or unpriced disappears.
        val withItems = visible.map { it.categoryId }.toSet()
        return categories.filter { it.id in withItems }
    }

    /**
     * Clears all per-order state before asking pos to open the order, then shows MENU; the finally
     * block releases `busy` even if kioskStartOrder throws.
     */
    fun start(): Job = viewModelScope.launch {
        if (busy) return@launch; busy = true
        try {
            notice = null; sessionLabel = null; suggestShown = false; suggestOpen = false
            selectedCategoryId = null; menuOfLine.clear()
            pos.kioskStartOrder(); touched(); screen = KScreen.MENU
        } finally { busy = false }
    }

    /**
     * Resets quantity, variants and any wizard state so choices made on the previously opened
     * product do not carry over.
     */
    fun openProduct(p: Product) {
        product = p; productQty = 1; chosenAddons = emptySet()
        comboStep = 0; comboPicks = emptyMap(); combo = null
        screen = KScreen.PRODUCT
    }
    fun closeProduct() { product = null; screen = KScreen.MENU }

    /**
     * True when the product has variants or a composable menu, meaning the detail page has
     * something to choose.
     */
    fun hasOptions(p: Product): Boolean =
        addonsFor(p).isNotEmpty() || menuOf(p) != null

    /** Aggiunta diretta con l'icona "+" (qty 1). */
    fun quickAdd(p: Product) { add(p, 1) }

    /** Menù non cancellati e componibili, ordinati per posizione e nome. */
    fun usableMenus(): List<Pair<Menu, List<MenuSlot>>> = pos.menus.value
        .filter { !it.deleted }
        .sortedWith(compareBy({ it.position }, { it.name }))
        .mapNotNull { m -> slotsOf(m)?.let { m to it } }

    /** Prezzo "a partire da" del menù: scelta più economica di ogni passo obbligatorio, meno il premio, mai sotto zero. */
    fun menuFrom(m: Menu, slots: List<MenuSlot>): Long {
        // Only required slots count, and each takes its cheapest available choice including the
        // slot surcharge. For example, slot A with choices 500 and 600+100 gives 500, and slot B
        // with 300 gives 300, so the base is 800. A discount of 200 yields 600, and a discount of
        // 1000 is clamped to 0. A slot with no available choice adds 0.
        val s = settings
        val base = slots.filter { it.required }
            .sumOf { sl -> sl.choices.mapNotNull { available(it.productId)?.price(s.priceList)?.plus(it.extraCents) }.minOrNull() ?: 0L }
        return (base - Upsell.menuDiscount(listOf(m.discount1Cents, m.discount2Cents, m.discount3Cents), s.priceList))
            .coerceAtLeast(0L)
    }

    /** Foto di un menù = la prima immagine fra le sue scelte disponibili. */
    fun menuImage(slots: List<MenuSlot>): String = slots
        .flatMap { it.choices }.mapNotNull { available(it.productId)?.image }.firstOrNull { it.isNotBlank() }.orEmpty()

    /** Il primo menù usabile. */
    fun offerMenu(): Pair<Menu, List<MenuSlot>>? = usableMenus().firstOrNull()

    /** Immagini del carosello d'attesa: solo hash d'immagine validi, al più 5. */
    fun welcomeImages(s: Settings = settings): List<String> =
        Upsell.ids(s.get(KEY_WELCOME_IMAGES)).filter { Sync.isImageHash(it) }.take(5)

    /** Secondi di permanenza su un'immagine del carosello: ammessi solo 3/5/10, altrimenti 5. */
    fun welcomeSeconds(s: Settings = settings): Int =
        s.get(KEY_WELCOME_SECONDS).toIntOrNull()?.takeIf { it in setOf(3, 5, 10) } ?: 5

    /** Logo della schermata d'attesa, vuoto se non è un hash d'immagine valido. */
    fun logoImage(): String = settings.get(KEY_LOGO).trim().takeIf(Sync::isImageHash).orEmpty()

    /** Apre il wizard di un menù senza prodotto di base. */
    fun openMenu(m: Menu) {
        // A menu that is not composable is ignored silently. baseSlot -1 matches no index, so
        // comboAsk() asks every slot.
        val slots = slotsOf(m) ?: return
        product = null; productQty = 1; chosenAddons = emptySet()
        combo = ComboDraft(m, slots, base = null, baseSlot = -1)
        comboPicks = emptyMap(); comboStep = 0
        screen = KScreen.COMBO
    }

    /** Gate comune: il kiosk vende solo prodotti mostrabili, disponibili e con un prezzo. */
    fun available(id: String): Product? {
        // Deleted, hidden, sold-out and zero-priced products all yield null. The catalog is
        // rebuilt on every call, so sold-out changes in settings take effect immediately.
        val p = pos.products.value.firstOrNull { it.id == id && !it.deleted } ?: return null
        val c = catalog()
        return p.takeIf { c.productVisible(it.id, it.categoryId) && !c.isSoldOut(it.id) && it.price(settings.priceList) > 0L }
    }

    /** Varianti proponibili per il prodotto (reparto + prodotto), raggruppate per gruppo. */
    fun addonsFor(p: Product): List<Pair<String, List<Variant>>> {
        // The category's variant ids, the product's hidden ids and its own ids are merged by
        // Upsell.productVariants; ids with no matching variant are dropped just after.
        val cat = pos.categories.value.firstOrNull { it.id == p.categoryId }
        val shared = Upsell.productVariants(
            Upsell.ids(cat?.variantIds), Upsell.ids(p.hiddenVariantIds), Upsell.ids(p.variantIds),
        )
        val byId = pos.variants.value.associateBy { it.id }
        val all = shared.mapNotNull { byId[it] }
        // i gruppi "togli" vanno in coda, gli altri restano nell'ordine d'apparizione.
        val groups = all.map { it.group.trim() }.distinct().sortedBy { isRemoveGroup(it) }
        // associateWith keeps key insertion order, so the pairs come out in the group order
        // computed above.
        return groups.associateWith { g ->
            all.filter { it.group.trim() == g }.sortedWith(compareBy({ it.position }, { it.code }))
        }.toList()
    }

    /** Il gruppo delle varianti che tolgono un ingrediente. */
    fun isRemoveGroup(group: String) = group.trim().equals("togli", ignoreCase = true)

    /** Prodotto superiore in cui si può aggiornare [p]: solo se disponibile e con un sovrapprezzo positivo. */
    fun upgradeOf(p: Product): Product? =
        p.upgradeProductId.takeIf { it.isNotBlank() && it != p.id }
            ?.let { available(it) }?.takeIf { upgradeExtra(p, it) > 0L }

    /** Differenza dell'aggiornamento: importo pattuito su [p] se c'è, altrimenti la differenza di
     *  listino verso [up]. */
    fun upgradeExtra(p: Product, up: Product): Long =
        if (p.upgradeExtraCents > 0L) p.upgradeExtraCents else up.price(settings.priceList) - p.price(settings.priceList)


    /** Porta una riga del carrello al suo prodotto superiore. */
    fun upgradeLine(l: OrderLine) = viewModelScope.launch {
        // The upgraded line is priced at the old base price plus upgradeExtra(). With p at 500 and
        // up at 700, no agreed extra gives 700, while an agreed extra of 150 gives 650. The new
        // line carries an empty variant note.
        val p = available(l.productId ?: return@launch) ?: return@launch
        val up = upgradeOf(p) ?: return@launch
        val qty = l.qty.toInt().coerceAtLeast(1)
        // The old line is removed before the upgrade is added; the quantity is carried over, with
        // a minimum of 1.
        pos.kioskRemoveLines(listOf(l.id))
        pos.kioskAddItems(
            listOf(PosViewModel.KioskItem(up, p.price(settings.priceList) + upgradeExtra(p, up), Upsell.note(emptyList()))),
            qty,
        )
    }

    /**
     * Adds the id if absent and removes it if present; a fresh set is assigned so Compose notices
     * the change.
     */
    fun toggleAddon(id: String) {
        chosenAddons = if (id in chosenAddons) chosenAddons - id else chosenAddons + id
    }

    /** Varianti del prodotto attualmente scelte nella scheda. */
    fun chosenFor(p: Product): List<Variant> =
        addonsFor(p).flatMap { it.second }.filter { it.id in chosenAddons }

    /** Prezzo di UNITÀ di una voce: base + varianti scelte. */
    fun unitWithAddons(p: Product): Long =
        p.price(settings.priceList) + chosenFor(p).sumOf { it.priceCents.coerceAtLeast(0L) }

    /** Il menù associato al prodotto, se esiste e si può comporre. */
    fun menuOf(p: Product): Pair<Menu, List<MenuSlot>>? {
        // Matched through the product's menuId; a deleted menu or one that slotsOf() rejects gives
        // null.
        val menu = pos.menus.value.firstOrNull { it.id == p.menuId && !it.deleted } ?: return null
        return slotsOf(menu)?.let { menu to it }
    }

    /** Slot usabili per comporre un menù: solo scelte disponibili; null se il menù non è componibile. */
    private fun slotsOf(m: Menu): List<MenuSlot>? {
        // Choices are narrowed to available products. An optional slot left empty is dropped, but
        // a required empty slot is kept so Upsell.menuUsable can decide whether the menu is still
        // composable.
        val base = parseSlots(m.slots)
            .map { it.copy(choices = it.choices.filter { c -> available(c.productId) != null }) }
            .filter { it.choices.isNotEmpty() || it.required }
        return base.takeIf { Upsell.menuUsable(it) { id -> available(id) != null } }
    }

    /**
     * Any JSON error yields an empty slot list. A missing "choices" array gives a slot with no
     * choices, and negative extraCents are clamped to 0.
     */
    private fun parseSlots(json: String): List<MenuSlot> = runCatching {
        val a = JSONArray(json)
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val ch = o.optJSONArray("choices") ?: JSONArray()
            MenuSlot(o.optString("name"), o.optBoolean("required", false),
                List(ch.length()) { j -> ch.getJSONObject(j).let {
                    MenuChoice(it.optString("productId"), it.optLong("extraCents", 0L).coerceAtLeast(0L))
                } })
        }
    }.getOrDefault(emptyList())

    /** "+ AGGIUNGI" dalla scheda: aggiunta semplice, oppure con le varianti scelte in un'unica riga. */
    fun addCurrent() = viewModelScope.launch {
        // The sold-out check repeats here because the catalog may have changed since the page
        // opened; the customer sees a localized notice instead of an added line.
        val p = product?.let { current(it) } ?: return@launch
        if (catalog().isSoldOut(p.id)) { notice = t(KT.SOLD_OUT, p.name); return@launch }
        val chosen = chosenFor(p)
        if (chosen.isEmpty()) {
            // Without variants the product goes through add(), which returns to MENU on success.
            add(p, productQty, KScreen.MENU)
        } else {
            val unit = unitWithAddons(p)
            val note = Upsell.note(chosen.map { it.name })
            // kioskAddItems returns null on failure. The page stays open with a notice, and closes
            // only when lines were created.
            val lines = pos.kioskAddItems(listOf(PosViewModel.KioskItem(p, unit, note)), productQty)
            if (lines != null) { product = null; screen = KScreen.MENU } else notice = t(KT.NOT_AVAILABLE)
        }
    }

    fun startCombo() {
        val p = product ?: return
        val (menu, slots) = menuOf(p) ?: return
        // The base occupies the first slot that lists it. If no slot lists it, `at` is -1: the
        // base line is still added, but no slot is skipped.
        val at = slots.indexOfFirst { s -> s.choices.any { it.productId == p.id } }
        combo = ComboDraft(menu, slots, p, at)
        comboStep = 0; comboPicks = emptyMap()
        screen = KScreen.COMBO
    }

    /** Gli slot da chiedere nel wizard: tutti tranne quello della base. */
    fun comboAsk(): List<Int> = combo?.let { c ->
        c.slots.indices.filter { it != c.baseSlot }
    } ?: emptyList()
    /** Menù e slot del wizard in corso. */
    fun comboMenu(): Pair<Menu, List<MenuSlot>>? = combo?.let { it.menu to it.slots }

    /**
     * At the first step, going back leaves the wizard: to PRODUCT when it started from a product,
     * otherwise to MENU.
     */
    fun comboBack() {
        if (comboStep > 0) { comboStep -= 1 }
        else { combo = null; screen = if (product != null) KScreen.PRODUCT else KScreen.MENU }
    }

    /**
     * The pick is stored under the slot index taken from comboAsk(). For example, with slots 0..2
     * and baseSlot 0 the asked slots are [1, 2]: step 0 fills slot 1, step 1 fills slot 2 and
     * triggers addCombo().
     */
    fun comboPick(productId: String?) {
        val ask = comboAsk()
        val step = ask.getOrNull(comboStep) ?: return
        comboPicks = comboPicks + (step to productId)
        if (comboStep < ask.size - 1) comboStep += 1 else addCombo()
    }

    /** Le righe del menù in costruzione, con i supplementi dello slot già inclusi nel prezzo
     *  e il premio del menù ripartito sulle righe come sconto (`discountCents`). */
    fun comboItems(): List<PosViewModel.KioskItem>? {
        // Returns null without a wizard or when no line results; the base line, when present,
        // always comes first.
        val c = combo ?: return null
        val s = settings
        val tag = comboTag(c.menu)
        val items = mutableListOf<PosViewModel.KioskItem>()
        // The base line carries its chosen variants, its own slot surcharge and the menu tag in
        // its note.
        c.base?.let { b ->
            // supplemento dello slot della base, se previsto
            val slotExtra = (c.slots.getOrNull(c.baseSlot)?.choices
                ?.firstOrNull { ch -> ch.productId == b.id }?.extraCents ?: 0L)
            items += PosViewModel.KioskItem(
                b, unitWithAddons(b) + slotExtra,
                Upsell.note(chosenFor(b).map { it.name } + tag),
            )
        }
        // Picks that are null or no longer available add no line.
        c.slots.forEachIndexed { i, slot ->
            if (i == c.baseSlot) return@forEachIndexed
            comboPicks[i]?.let { pid ->
                available(pid)?.let { p ->
                    // il supplemento dello slot entra nel prezzo della riga
                    val extra = slot.choices.firstOrNull { it.productId == pid }?.extraCents ?: 0L
                    items += PosViewModel.KioskItem(p, p.price(s.priceList) + extra, tag)
                }
            }
        }
        if (items.isEmpty()) return null
        val prize = Upsell.menuDiscount(listOf(c.menu.discount1Cents, c.menu.discount2Cents, c.menu.discount3Cents), s.priceList)
        // The menu discount is split across the lines in proportion to their unit prices by
        // Upsell.splitDiscount, and each share becomes that line's discountCents.
        val shares = Upsell.splitDiscount(items.map { it.unitCents }, prize)
        return items.mapIndexed { i, it -> it.copy(discountCents = shares[i]) }
    }

    /** Totale attuale del menù in costruzione (0 se non c'è ancora nulla). */
    fun comboTotal(): Long = comboItems()?.sumOf { it.unitCents - it.discountCents } ?: 0L

    /** Finito il menù: tutte le sue righe in un colpo, quantità condivisa, tracciate come un unico menù. */
    private fun addCombo() = viewModelScope.launch {
        // Every line of the menu is added with the same productQty.
        val c = combo ?: return@launch
        val items = comboItems() ?: return@launch
        val tag = comboTag(c.menu)
        val ids = pos.kioskAddItems(items, productQty)
        // On failure the wizard stays open with a notice and restarts from its first step, keeping
        // the picks already made.
        if (ids == null) { notice = t(KT.NOT_AVAILABLE); comboStep = 0; return@launch }
        // The returned line ids are grouped under one ComboInCart so the cart can show and remove
        // them as a single menu.
        val fascia = ComboInCart(tag, ids, productQty)
        ids.forEach { menuOfLine[it] = fascia }
        product = null; combo = null; screen = KScreen.MENU
    }

    /**
     * A blank name becomes "Menu", a name already starting with "menu" in any case is kept, and
     * any other name is prefixed: "Pranzo" becomes "Menu Pranzo".
     */
    private fun comboTag(m: Menu): String = m.name.trim().let {
        when { it.isEmpty() -> "Menu"; it.startsWith("menu", ignoreCase = true) -> it; else -> "Menu $it" }
    }

    /** Toglie dal carrello tutte le righe di un menù. */
    fun removeCombo(c: ComboInCart) = viewModelScope.launch {
        // Lines are removed from the order first, then their entries are dropped from menuOfLine.
        pos.kioskRemoveLines(c.lineIds)
        c.lineIds.forEach { menuOfLine.remove(it) }
    }

    /**
     * With `then` null, as in quickAdd(), the current screen stays as it is; otherwise the detail
     * page closes and `then` is shown.
     */
    fun add(p: Product, qty: Int, then: KScreen? = null) = viewModelScope.launch {
        if (catalog().isSoldOut(p.id)) { notice = t(KT.SOLD_OUT, p.name); return@launch }
        if (pos.kioskAdd(p, qty)) {
            if (then != null) { product = null; screen = then }
        } else notice = t(KT.NOT_AVAILABLE)
    }

    /**
     * An id that is no longer in the cart is ignored.
     */
    fun setQty(lineId: String, qty: Int) = viewModelScope.launch {
        val l = pos.lines.value.find { it.id == lineId } ?: return@launch
        pos.kioskSetQty(l, qty)
    }

    /**
     * Clears any pending notice so a stale message is not shown on the cart.
     */
    fun openCart() { notice = null; screen = KScreen.CART }
    fun backToMenu() { screen = KScreen.MENU }

    /** Al più tre proposte visibili, non esaurite e non già nel carrello. */
    fun suggestions(products: List<Product>): List<Product> {
        // Products already in the cart are excluded by product id.
        val inCart = pos.lines.value.mapNotNull { it.productId }.toSet()
        val c = catalog()
        val visible = visibleProducts(pos.categories.value, products, settings)
        val byId = visible.associateBy { it.id }
        // Products flagged for suggestion, with their positions, are merged with the ids listed in
        // settings by Upsell.suggested.
        val wanted = Upsell.suggested(
            products.filter { it.kioskSuggest && !it.deleted }.map { it.id to it.kioskSuggestPos },
            settings.kioskSuggest,
        )
        // Looking ids up in `byId` drops anything hidden or without a price; sold-out items are
        // removed and the list is capped at 3.
        return wanted.mapNotNull { byId[it] }.filter { it.id !in inCart && !c.isSoldOut(it.id) }.take(3)
    }

    /** Prodotto proposto come suggerimento (dal prodotto o dalle impostazioni). */
    fun isSuggested(p: Product): Boolean = p.kioskSuggest || p.id in settings.kioskSuggest

    /** Offre le proposte UNA sola volta, con almeno un articolo reale nel carrello. */
    fun offerSuggestions(products: List<Product>) {
        // Only lines with a positive quantity count as real items.
        if (suggestShown) return
        if (pos.lines.value.none { it.qty > 0 }) return
        if (suggestions(products).isNotEmpty()) { suggestShown = true; suggestOpen = true }
    }

    /** Chiude la pagina delle proposte. */
    fun closeSuggestions() { suggestOpen = false }

    /**
     * The first checkout with suggestions available only opens the suggestions page and returns;
     * the next call goes on to payment.
     */
    fun checkout(products: List<Product>) {
        val l = pos.lines.value
        if (l.none { it.qty > 0 }) { notice = t(KT.CART_EMPTY); return }
        if (!suggestShown && suggestions(products).isNotEmpty()) {
            suggestShown = true; suggestOpen = true; return
        }
        suggestOpen = false
        pay()
    }

    /**
     * Avanza il contatore giornaliero degli ordini, ne salva lo stato e restituisce l'etichetta.
     */
    private fun nextOrderLabel(): String {
        // The day and the stored counter go to KioskOrderNo.next, with 0 used when the counter is
        // missing or not numeric.
        val day = today()
        val last = settings.get(KEY_DAY)
        val n = settings.get(KEY_NUMBER).toIntOrNull()
        val next = KioskOrderNo.next(day, last, n ?: 0)
        // The new counter is saved asynchronously while the label is returned at once.
        viewModelScope.launch {
            pos.repo.setSettings(mapOf(KEY_DAY to day, KEY_NUMBER to next.toString()))
        }
        return KioskOrderNo.label(next, settings.kioskSuffix)
    }

    /**
     * Paga con carta; a pagamento riuscito saluta il cliente, altrimenti torna al carrello.
     */
    private fun pay() = viewModelScope.launch {
        // Payment is refused unless demo mode or the POS terminal is active.
        val s = settings
        if (!s.kioskDemo && !s.posActive) { notice = t(KT.CARD_UNAVAILABLE); return@launch }
        // A payment already running blocks a second one, for example from a double tap.
        if (pos.paying) return@launch                     // guardia anti doppio-tap
        // An order number is drawn only on the first attempt; retries reuse sessionLabel.
        val n = sessionLabel ?: nextOrderLabel().also { sessionLabel = it }
        pos.kioskSetLabel("Ordine $n")
        notice = null; screen = KScreen.PAY
        // Prefers the method named "Carta di credito", then the first configured method, then that
        // literal name.
        val method = s.posMethods.firstOrNull { it == "Carta di credito" }
            ?: s.posMethods.firstOrNull() ?: "Carta di credito"
        // Three outcomes: success goes to DONE; a card approved without a receipt also goes to
        // DONE, with a notice; a declined card returns to CART with the order untouched.
        pos.payKiosk(method, listOf("ORDINE N. $n"), s.kioskKitchen) { ok, reason ->
            if (ok) {
                finish(n, null)
            } else if (pos.cardApproved) {
                // pagamento riuscito ma scontrino non emesso: si saluta comunque il cliente.
                viewModelScope.launch { markCardPaid(n) }
                finish(n, t(KT.PAID_NO_RECEIPT))
            } else {
                // pagamento negato: carrello intatto, motivo in una riga.
                notice = if (lang == KLang.IT) (reason ?: t(KT.PAY_FAILED)) else t(KT.PAY_FAILED)
                screen = KScreen.CART; touched()
            }
        }
    }

    /**
     * Clearing sessionLabel means the next order draws a new number.
     */
    private fun finish(label: String, problem: String?) {
        doneLabel = label; doneProblem = problem; sessionLabel = null
        screen = KScreen.DONE; touched()
    }

    /**
     * Congeda il cliente e torna al benvenuto, abbandonando l'ordine aperto.
     * Non fa nulla durante un pagamento.
     */
    fun reset() = viewModelScope.launch {
        // Does nothing on the PAY screen or while pos is still paying.
        if (screen == KScreen.PAY || pos.paying) return@launch   // mai durante un pagamento
        // An order is open only on screens other than DONE and WELCOME, so only those abandon it.
        if (screen != KScreen.DONE && screen != KScreen.WELCOME) pos.kioskAbandon()
        // The language goes back to Italian for the next customer.
        product = null; notice = null; suggestOpen = false
        lang = KLang.IT; screen = KScreen.WELCOME
    }

    /** Apre il login amministratore (mai durante un pagamento). */
    fun openAdminLogin() { if (screen != KScreen.PAY && !pos.paying) screen = KScreen.ADMIN_LOGIN }
    /**
     * With no stored password, the first entry of at least 4 characters becomes the password: it
     * is hashed, saved asynchronously and grants access immediately.
     */
    fun login(password: String): Boolean {
        if (!hasPassword) {
            if (password.length < 4) return false
            viewModelScope.launch { pos.repo.setSettings(mapOf("report_password" to PasswordHash.hash(password))) }
        } else if (!PasswordHash.matches(settings.reportPassword, password)) return false
        screen = KScreen.ADMIN; return true
    }

    /**
     * Switches to ADMIN directly, without checking a password.
     */
    fun enterAdmin() { screen = KScreen.ADMIN }

    /** Chiude il pannello (nessun ordine in corso) e riporta al benvenuto. */
    fun closeAdmin() = viewModelScope.launch { pos.kioskAbandon(); screen = KScreen.WELCOME }

    /**
     * WELCOME, PAY and DONE ignore the back action.
     */
    fun back() {
        when (screen) {
            KScreen.PRODUCT -> closeProduct()
            KScreen.COMBO -> comboBack()
            KScreen.CART -> { suggestOpen = false; backToMenu() }
            KScreen.ADMIN_LOGIN -> { screen = KScreen.WELCOME }
            KScreen.ADMIN -> closeAdmin()
            else -> {}
        }
    }

    /**
     * Salva parametri del pannello amministratore.
     */
    fun save(values: Map<String, String>) = viewModelScope.launch {
        // Writes the given keys into settings without any checks.
        pos.repo.setSettings(values)
    }

    /**
     * Chiude la giornata: chiusura Z fiscale e azzeramento del contatore d'ordine.
     */
    fun zReport() {
        // After the fiscal Z report is requested, the order counter is saved as "0"; the stored
        // day is left unchanged.
        pos.fiscalZReport()
        save(mapOf(KEY_NUMBER to "0"))
    }

    /**
     * Returns the product it receives unchanged; addCurrent() passes the open product through it.
     */
    fun current(p: Product): Product = p

    /**
     * Keys of the kiosk settings read and written above.
     */
    private companion object {
        const val KEY_NAME = "kiosk_name"; const val KEY_DAY = "kiosk_order_day"
        const val KEY_LOGO = "kiosk_logo"; const val KEY_SOLD_OUT = "kiosk_sold_out"
        const val KEY_NUMBER = "kiosk_order_no"
        const val KEY_WELCOME_IMAGES = "kiosk_welcome_images" // hash d'immagine, in ordine
        const val KEY_WELCOME_SECONDS = "kiosk_welcome_seconds" // 3 / 5 / 10, altrimenti 5
    }
}
