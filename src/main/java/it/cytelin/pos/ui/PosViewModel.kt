/*
 * The till's view model. It takes the process singletons from PosApp (Repo, CloudManager,
 * SyncEngine, ImageStore, UpdateManager) and holds what the root and the screens observe: settings,
 * licence, the message line, the ticket preview and the sync splash. The barcode reader hands its
 * codes to scanBarcode, which routes them to the screen that asked for them. Each screen's members
 * stand in its own section below.
 */
package it.cytelin.pos.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.cytelin.pos.PosApp
import it.cytelin.pos.cloud.CloudManager
import it.cytelin.pos.cloud.ImageStore
import it.cytelin.pos.cloud.SyncEngine
import it.cytelin.pos.cloud.UpdateManager
import it.cytelin.pos.core.LicenseView
import it.cytelin.pos.data.PosDao
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.Settings
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import it.cytelin.pos.core.Covers
import it.cytelin.pos.core.CustomProto
import it.cytelin.pos.core.FiscalDevice
import it.cytelin.pos.core.FiscalReply
import it.cytelin.pos.core.Keypad
import it.cytelin.pos.core.MenuChoice
import it.cytelin.pos.core.MenuSlot
import it.cytelin.pos.core.Upsell
import it.cytelin.pos.core.formatQty
import it.cytelin.pos.core.quotaAmounts
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.Center
import it.cytelin.pos.data.DiningRoom
import it.cytelin.pos.data.DiningTable
import it.cytelin.pos.data.FiscalDept
import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.NOTE_MAX
import it.cytelin.pos.data.NetPrinter
import it.cytelin.pos.data.Order
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.OrderQuota
import it.cytelin.pos.data.OrderType
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.ReceiptLine
import it.cytelin.pos.data.SUBTOTAL_ID
import it.cytelin.pos.data.VatRate
import it.cytelin.pos.data.isCover
import it.cytelin.pos.data.isSubtotal
import it.cytelin.pos.data.now
import it.cytelin.pos.print.CustomFiscalPrinter
import it.cytelin.pos.print.EditFiscalPrinter
import it.cytelin.pos.print.EpsonDevice
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlin.math.roundToLong
import org.json.JSONArray

class PosViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as PosApp
    val repo: Repo = app.repo
    val cloud: CloudManager = app.cloud
    val syncEngine: SyncEngine = app.sync
    val images: ImageStore = app.images
    val updates: UpdateManager = app.updates
    val dao: PosDao = repo.dao

    /** Impostazioni correnti, lette dal database. */
    val settings: StateFlow<Settings> = repo.settings.stateIn(viewModelScope, SharingStarted.Eagerly, Settings())

    /** Stato della licenza, come lo tiene la cloud. */
    val license: StateFlow<LicenseView> = cloud.view

    /** Messaggio per l'operatore; la radice lo mostra e lo azzera. */
    var message by mutableStateOf<String?>(null)

    /** Anteprima di uno scontrino quando la stampa va a video; null chiude il dialogo. */
    var preview by mutableStateOf<String?>(null)

    /** Splash di sincronizzazione: visibile finché l'operatore non lo chiude. */
    var syncSplash by mutableStateOf(false)

    /** Esito della sincronizzazione mostrata dallo splash; null finché è in corso. */
    var syncSplashDone by mutableStateOf<String?>(null)

    /** Sincronizza col portale subito, mostrando lo splash con l'esito. */
    fun syncWithSplash() {
        syncSplashDone = null
        syncSplash = true
        viewModelScope.launch {
            syncSplashDone = syncEngine.sync(manual = true) ?: "Sincronizzazione completata"
        }
    }

    /** La vendita riceve i codici letti mentre è aperta. */
    var barcodeOnSale = false

    /** I documenti ricevono i codici letti (scontrino di cortesia) mentre sono aperti. */
    private var barcodeOnDocs = false

    fun setBarcodeOnDocs(on: Boolean) { barcodeOnDocs = on }

    /**
     * Codice letto dallo scanner. Sui documenti apre lo scontrino del codice di cortesia, sulla
     * vendita aggiunge il prodotto con quel codice a barre. Altrove il codice non è preso e il tasto
     * prosegue verso i campi di testo.
     */
    fun scanBarcode(code: String): Boolean {
        if (barcodeOnDocs) {
            openCourtesyReceipt(this, code)
            return true
        }
        if (!barcodeOnSale) return false
        viewModelScope.launch {
            val p = dao.products().first().firstOrNull { !it.deleted && it.barcode == code }
            if (p == null) message = "Nessun prodotto con il codice $code" else addProduct(p)
        }
        return true
    }

    // Vendita, tavoli e asporto

    /** Conto aperto in cassa: all'avvio quello del banco. */
    val orderId = MutableStateFlow<String?>(null)

    val categories: StateFlow<List<Category>> =
        dao.categories().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val products: StateFlow<List<Product>> =
        dao.products().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val menus: StateFlow<List<Menu>> =
        dao.menus().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val fiscalDepts: StateFlow<List<FiscalDept>> =
        dao.fiscalDepts().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val vatRates: StateFlow<List<VatRate>> =
        dao.vatRates().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val printers: StateFlow<List<NetPrinter>> =
        dao.printers().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val centers: StateFlow<List<Center>> =
        dao.centers().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val tables: StateFlow<List<DiningTable>> =
        dao.tables().map { l -> l.filter { !it.deleted } }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val rooms: StateFlow<List<DiningRoom>> =
        dao.rooms().map { l -> l.filter { !it.deleted } }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val orders: StateFlow<List<Order>> =
        dao.orders().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val allLines: StateFlow<List<OrderLine>> =
        dao.allLines().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    @OptIn(ExperimentalCoroutinesApi::class)
    val order: StateFlow<Order?> =
        orderId.flatMapLatest { orderFlow(it) }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    @OptIn(ExperimentalCoroutinesApi::class)
    val lines: StateFlow<List<OrderLine>> =
        orderId.flatMapLatest { linesFlow(it) }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    @OptIn(ExperimentalCoroutinesApi::class)
    val quotas: StateFlow<List<OrderQuota>> =
        orderId.flatMapLatest { quotasFlow(it) }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    @OptIn(ExperimentalCoroutinesApi::class)
    val paidLines: StateFlow<List<ReceiptLine>> =
        orderId.flatMapLatest { paidLinesFlow(it) }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    init {
        viewModelScope.launch { if (orderId.value == null) orderId.value = repo.counterOrder().id }
    }

    var keypad by mutableStateOf(Keypad())
    var selectedLineId by mutableStateOf<String?>(null)
    var selectedCategoryId by mutableStateOf<String?>(null)
    var selectedRoomId by mutableStateOf<String?>(null)
    /** Menu scelto in vendita: la cassa ne compone le portate. */
    var menuOnSale by mutableStateOf<Menu?>(null)

    /** Conto separato: righe scelte e quantità di ciascuna. */
    var splitMode by mutableStateOf(false)
    var splitSel by mutableStateOf<Map<String, Double>>(emptyMap())
    /** Quote scelte per il prossimo incasso alla romana. */
    var quotaSel by mutableStateOf<Set<String>>(emptySet())

    /** Resto da consegnare dopo un incasso in contanti; null = nessuno. */
    data class ChangeDue(val change: Long, val total: Long, val cashGiven: Long)
    var changeDue by mutableStateOf<ChangeDue?>(null)
    /** Stampa lo scontrino di cortesia dopo il prossimo scontrino. */
    var courtesyNext by mutableStateOf(false)
    /** Nota dello scontrino, tenuta sull'ordine aperto. */
    var receiptNote: String
        get() = order.value?.receiptNote ?: ""
        set(value) {
            val o = order.value ?: return
            viewModelScope.launch { dao.updateOrder(o.copy(receiptNote = value.take(NOTE_MAX))) }
        }

    /** Sola consultazione (cassa non attivata o licenza bloccata): lo dice e rifiuta. */
    fun readOnlyBlocked(): Boolean {
        val l = license.value
        if (l.readOnly) message = l.title
        return l.readOnly
    }

    fun vatOf(dept: FiscalDept): VatRate? = vatRates.value.firstOrNull { it.id == dept.vatId }

    private fun deptOf(id: String?): FiscalDept? = fiscalDepts.value.firstOrNull { it.id == id }

    fun addProduct(p: Product) {
        val cat = categories.value.firstOrNull { it.id == p.categoryId }
            ?: Category(p.categoryId, 0, "", p.fiscalDeptId ?: "")
        val qty = keypad.qty ?: 1.0
        viewModelScope.launch {
            addLine(p.id, if (p.fiscalDeptId != null) cat.copy(fiscalDeptId = p.fiscalDeptId) else cat,
                p.name, p.price(settings.value.priceList), qty)
        }
    }

    fun addDeptSale(dept: FiscalDept, cents: Long? = null, description: String? = null) {
        viewModelScope.launch { addDeptSale1(cents, dept, description) }
    }

    /** Aggiunge una riga al conto aperto, con l'IVA del reparto; azzera la tastiera. */
    suspend fun addLine(productId: String?, cat: Category, desc: String, unitCents: Long, qty: Double) {
        if (readOnlyBlocked()) return
        val id = orderId.value ?: repo.counterOrder().id.also { orderId.value = it }
        val rate = deptOf(cat.fiscalDeptId)?.let { vatOf(it) }?.rate ?: 0.0
        val line = OrderLine(orderId = id, productId = productId, categoryId = cat.id,
            fiscalDeptId = cat.fiscalDeptId, description = desc, qty = qty, unitCents = unitCents,
            vatRate = rate)
        dao.insertLine(line)
        keypad = Keypad()
        selectedLineId = line.id
        displayItem(desc, qty, unitCents, line.total())
    }

    /** Riga subtotale; l'importo digitato diventa lo sconto sul subtotale. */
    fun addSubtotal() {
        val cents = keypad.amountCents(settings.value.integerCents) ?: 0L
        val id = orderId.value ?: return
        if (readOnlyBlocked()) return
        viewModelScope.launch {
            dao.insertLine(OrderLine(orderId = id, categoryId = SUBTOTAL_ID, fiscalDeptId = "",
                description = "SUBTOTALE", unitCents = 0, discountCents = cents))
            keypad = Keypad()
        }
    }

    fun incrementQty(line: OrderLine) { viewModelScope.launch { incrementQty1(line) } }

    fun decrementQty(line: OrderLine) { viewModelScope.launch { decrementQty1(line) } }

    fun removeLine(line: OrderLine?) { viewModelScope.launch { RemoveLineAction(line, this@PosViewModel).execute() } }

    /** Riga su cui agiscono i tasti: la selezionata, altrimenti l'ultima. */
    fun targetLine(): OrderLine? =
        lines.value.firstOrNull { it.id == selectedLineId } ?: lines.value.lastOrNull { !it.isSubtotal() }

    /** Salva una riga modificata (prezzo, quantità, sconto, nota). */
    fun saveLine(line: OrderLine) {
        if (readOnlyBlocked()) return
        viewModelScope.launch { dao.updateLine(line); if (line.isCover()) refreshCovers() }
    }

    fun setLineCourse(line: OrderLine, course: Int) {
        viewModelScope.launch { PosViewModelSetLineCourse(line, this@PosViewModel, course).run() }
    }

    /** Ricalcola i coperti dell'ordine dalle righe coperto. */
    fun refreshCovers() {
        viewModelScope.launch {
            val o = order.value ?: return@launch
            val covers = dao.linesOf(o.id).filter { it.isCover() }
            val counts = List(Covers.MAX) { i ->
                covers.filter { (Covers.indexOf(it.productId) ?: 1) == i + 1 }.sumOf { it.qty }.toInt()
            }
            dao.updateOrder(o.copy(covers = counts.sum(), coverCounts = Covers.formatCounts(counts)))
        }
    }

    fun toggleSplit(line: OrderLine) {
        val cur = splitSel[line.id] ?: 0.0
        // Un'unità in più a ogni tocco; oltre la quantità della riga la scelta si azzera.
        val next = if (cur >= line.qty) 0.0 else minOf(cur + 1.0, line.qty)
        splitSel = if (next == 0.0) splitSel - line.id else splitSel + (line.id to next)
    }

    fun toggleSplitAll(line: OrderLine) {
        splitSel = if ((splitSel[line.id] ?: 0.0) >= line.qty) splitSel - line.id else splitSel + (line.id to line.qty)
    }

    /** Totale delle righe scelte per il conto separato. */
    fun splitTotal(): Long = splitLines().first.sumOf { it.total() }

    /** Righe addebitate dal conto separato, righe ridotte e righe tolte. */
    internal fun splitLines(): Triple<List<OrderLine>, List<OrderLine>, List<OrderLine>> {
        val charged = mutableListOf<OrderLine>(); val updated = mutableListOf<OrderLine>(); val removed = mutableListOf<OrderLine>()
        for (l in lines.value) {
            val q = splitSel[l.id] ?: continue
            if (q >= l.qty) { charged += l; removed += l; continue }
            val disc = (l.discountCents * q / l.qty).roundToLong()
            charged += l.copy(qty = q, discountCents = disc)
            updated += l.copy(qty = l.qty - q, discountCents = l.discountCents - disc)
        }
        return Triple(charged, updated, removed)
    }

    /** Divide alla romana in [parts] quote il residuo non ancora pagato né fissato. */
    fun splitQuotas(parts: Int) {
        val id = orderId.value ?: return
        if (parts < 1) return
        viewModelScope.launch {
            val kept = quotas.value.filter { it.paid || it.locked }
            val rest = lines.value.sumOf { it.total() } - kept.sumOf { it.amountCents }
            dao.deleteQuotasOf(id)
            val names = settings.value.quotaNames.first()
            val fresh = quotaAmounts(rest, List(parts) { null }).mapIndexed { i, c ->
                OrderQuota(orderId = id, name = "$names ${kept.size + i + 1}", position = kept.size + i, amountCents = c)
            }
            dao.insertQuotas(kept + fresh)
            quotaSel = emptySet()
        }
    }

    fun unlockQuota(q: OrderQuota) { viewModelScope.launch { UnlockQuotaAction(q, this@PosViewModel).run() } }

    fun setQuotaAmount(q: OrderQuota, cents: Long) { viewModelScope.launch { applyQuotaAmount(q, cents) } }

    /** Prezzo "da" di un menu: la scelta più economica di ogni passo obbligatorio, meno lo sconto. */
    fun menuFromCents(menu: Menu, products: List<Product>): Long {
        val pl = settings.value.priceList
        val base = menuSlots(menu).filter { it.required }.sumOf { sl ->
            sl.choices.mapNotNull { c -> products.firstOrNull { it.id == c.productId && !it.deleted }?.price(pl)?.plus(c.extraCents) }
                .minOrNull() ?: 0L
        }
        return (base - Upsell.menuDiscount(listOf(menu.discount1Cents, menu.discount2Cents, menu.discount3Cents), pl))
            .coerceAtLeast(0L)
    }

    /** Aggiunge un menu con le scelte fatte: lo sconto del menu si ripartisce fra le righe. */
    fun addMenu(menu: Menu, picks: List<Product>) {
        val pl = settings.value.priceList
        val slots = menuSlots(menu)
        val units = picks.map { p -> p.price(pl) + (slots.flatMap { it.choices }.firstOrNull { it.productId == p.id }?.extraCents ?: 0L) }
        val disc = Upsell.splitDiscount(units, Upsell.menuDiscount(listOf(menu.discount1Cents, menu.discount2Cents, menu.discount3Cents), pl))
        val qty = keypad.qty ?: 1.0
        viewModelScope.launch {
            if (readOnlyBlocked()) return@launch
            val id = orderId.value ?: return@launch
            picks.forEachIndexed { i, p ->
                val cat = categories.value.firstOrNull { it.id == p.categoryId } ?: return@forEachIndexed
                val dept = p.fiscalDeptId ?: cat.fiscalDeptId
                dao.insertLine(OrderLine(orderId = id, productId = p.id, categoryId = cat.id, fiscalDeptId = dept,
                    description = p.name, qty = qty, unitCents = units[i], discountCents = (disc[i] * qty).roundToLong(),
                    vatRate = deptOf(dept)?.let { vatOf(it) }?.rate ?: 0.0, note = menu.name))
            }
            keypad = Keypad()
            menuOnSale = null
        }
    }

    internal fun menuSlots(menu: Menu): List<MenuSlot> = runCatching {
        val a = JSONArray(menu.slots)
        (0 until a.length()).map { i ->
            val o = a.getJSONObject(i)
            val ch = o.optJSONArray("choices") ?: JSONArray()
            MenuSlot(o.optString("name"), o.optBoolean("required", false), List(ch.length()) { j ->
                ch.getJSONObject(j).let { MenuChoice(it.optString("productId"), it.optLong("extraCents", 0L).coerceAtLeast(0L)) }
            })
        }
    }.getOrDefault(emptyList())

    /** Riordina i prodotti: [fromId] prende il posto di [toId]. */
    fun moveProduct(products: List<Product>, fromId: String, toId: String) {
        val list = products.toMutableList()
        val from = list.indexOfFirst { it.id == fromId }
        val to = list.indexOfFirst { it.id == toId }
        if (from < 0 || to < 0) return
        list.add(to, list.removeAt(from))
        viewModelScope.launch {
            dao.upsertProducts(list.mapIndexedNotNull { i, p ->
                if (p.position == i) null else p.copy(position = i, updatedAt = now(), dirty = true)
            })
        }
    }

    /** Riordina le categorie: [from] prende il posto di [to]. */
    fun moveCategory(from: Category, to: Category?) {
        to ?: return
        val list = categories.value.toMutableList()
        val i = list.indexOfFirst { it.id == from.id }
        val j = list.indexOfFirst { it.id == to.id }
        if (i < 0 || j < 0) return
        list.add(j, list.removeAt(i))
        viewModelScope.launch {
            dao.upsertCategories(list.mapIndexedNotNull { n, c ->
                if (c.position == n) null else c.copy(position = n, updatedAt = now(), dirty = true)
            })
        }
    }

    /** Ultima riga al display cliente, se attivo. */
    fun displayItem(desc: String, qty: Double, unit: Long, total: Long) {
        val s = settings.value
        if (!s.customerDisplay) return
        val left = if (qty == 1.0) desc else "${formatQty(qty)} x ${unit.toEuro()}"
        viewModelScope.launch { fiscalDevice(s.fiscalModel, s.fiscalIp, s.fiscalPort).display(left.take(20), total.toEuro()) }
    }

    fun displayTotal(label: String, cents: Long) {
        val s = settings.value
        if (!s.customerDisplay) return
        viewModelScope.launch { fiscalDevice(s.fiscalModel, s.fiscalIp, s.fiscalPort).display(label, cents.toEuro()) }
    }

    /** Driver della stampante fiscale per il modello delle impostazioni. */
    fun fiscalDevice(model: String, ip: String, port: Int): FiscalDevice {
        val s = settings.value
        return when {
            model == "edit" -> EditFiscalPrinter(ip, port, s.editPayCodes, s.editTxFooter)
            model == "custom24" -> CustomFiscalPrinter(ip, port, CustomProto.Gen.G24, s.customPayCodes)
            model.startsWith("custom") -> CustomFiscalPrinter(ip, port, CustomProto.Gen.G3, s.customPayCodes)
            else -> EpsonDevice(ip, port)
        }
    }

    /** Testo d'errore d'una risposta della stampante fiscale; null se è andata bene. */
    fun fiscalError(r: Result<FiscalReply>): String? = r.fold(
        { if (it.ok) null else it.error.ifBlank { "la stampante ha rifiutato il comando" } },
        { it.message ?: it.toString() },
    )

    // --- tavoli e asporto

    fun selectTable(tableId: String) {
        tables.value.firstOrNull { it.id == tableId }?.let { openTable(it) }
    }

    fun openTable(table: DiningTable) {
        viewModelScope.launch { orderId.value = repo.orderForTable(table).id; leaveOrder() }
    }

    fun selectOrder(order: Order) = openOrder(order)

    fun openOrder(order: Order) { orderId.value = order.id; leaveOrder() }

    /** Torna al conto del banco. */
    fun openCounter() { viewModelScope.launch { orderId.value = repo.counterOrder().id; leaveOrder() } }

    private fun leaveOrder() {
        selectedLineId = null; splitMode = false; splitSel = emptyMap(); quotaSel = emptySet(); keypad = Keypad()
    }

    fun newTakeaway(customer: String, address: String, phone: String, time: String) {
        viewModelScope.launch { orderId.value = repo.newTakeaway(customer.trim(), address.trim(), phone.trim(), time.trim()).id; leaveOrder() }
    }

    fun cancelOrder(order: Order) {
        viewModelScope.launch {
            repo.cancelOrder(order)
            if (orderId.value == order.id && order.type != OrderType.COUNTER) orderId.value = repo.counterOrder().id
        }
    }

    /** Annulla tutti i conti aperti del tipo dato. */
    fun cancelAll(type: String) {
        viewModelScope.launch {
            orders.value.filter { it.type == type }.forEach { repo.cancelOrder(it) }
            if (order.value?.type == type) orderId.value = repo.counterOrder().id
        }
    }

    fun renameTable(table: DiningTable, name: String) {
        viewModelScope.launch { RenameTableAction(name, this@PosViewModel, table).execute() }
    }

    /** Salva la sala se il nome c'è e i numeri dei tavoli non si sovrappongono alle altre sale. */
    fun saveRoom(room: DiningRoom): Boolean {
        if (room.name.isBlank()) { message = "Dare un nome alla sala"; return false }
        if (room.tableCount < 1 || room.firstNumber < 1) { message = "Numero di tavoli non valido"; return false }
        val clash = rooms.value.firstOrNull {
            it.id != room.id && room.firstNumber <= it.lastNumber && it.firstNumber <= room.lastNumber
        }
        if (clash != null) {
            message = "I tavoli ${room.firstNumber}–${room.lastNumber} si sovrappongono a ${clash.name}"
            return false
        }
        viewModelScope.launch { repo.saveRoom(room) }
        return true
    }

    fun deleteRoom(room: DiningRoom) {
        viewModelScope.launch { repo.saveRoom(room.copy(deleted = true)) }
        if (selectedRoomId == room.id) selectedRoomId = null
    }

    /** Primo numero libero per una nuova sala: dopo l'ultimo tavolo delle altre. */
    fun nextFirstNumber(): Int = (rooms.value.maxOfOrNull { it.lastNumber } ?: 0) + 1

    data class CourseProgress(val done: Int, val total: Int)

    /** Portate chiamate sulle portate dell'ordine. */
    fun courseProgress(order: Order): CourseProgress = CourseProgress(order.calledCourse, order.courseCount)

    // --- incasso e stampa (SalePayment.kt)

    fun pay(legs: List<Pair<String, Long>>, change: Long, operator: Int, done: (Boolean, String?) -> Unit) {
        if (readOnlyBlocked()) { done(false, license.value.title); return }
        viewModelScope.launch { payOrder(legs, change, operator, done) }
    }

    fun payQuotas(legs: List<Pair<String, Long>>, change: Long, done: (Boolean, String?) -> Unit) {
        if (readOnlyBlocked()) { done(false, license.value.title); return }
        viewModelScope.launch { payOrderQuotas(legs, change, done) }
    }

    fun paySeparate(legs: List<Pair<String, Long>>, change: Long, done: (Boolean, String?) -> Unit) {
        if (readOnlyBlocked()) { done(false, license.value.title); return }
        viewModelScope.launch { payOrderSeparate(legs, change, done) }
    }

    /** Tasto Comanda: le righe nuove ai centri di produzione. */
    fun fireKitchen() {
        val o = order.value ?: return
        viewModelScope.launch { sendKitchen(o, lines.value) }
    }

    // Documenti, fatture, clienti, report e magazzino

    // Archivi e impostazioni

    // Kiosk

    /** Voce del kiosk: prodotto, prezzo unitario (varianti e supplementi inclusi), nota e sconto unitario del menù. */
    data class KioskItem(
        val product: it.cytelin.pos.data.Product,
        val unitCents: Long,
        val note: String,
        val discountCents: Long = 0,
    )

    /** Pagamento del kiosk in corso: il kiosk non si azzera e l'area riservata non si apre. */
    var paying by mutableStateOf(false)
        internal set

    /** Il POS ha approvato l'ultimo pagamento del kiosk, anche se poi lo scontrino non è uscito. */
    var cardApproved by mutableStateOf(false)
        internal set

    /** L'asporto aperto dal kiosk per il cliente corrente; null quando non ce n'è uno in corso. */
    internal var kioskOrderId: String? = null

    /** Aggiornamento dell'app: versione disponibile, avanzamento e scaricamento in corso. */
    val updateAvailable: StateFlow<it.cytelin.pos.core.AppUpdateInfo?> get() = updates.available
    val updateProgress: StateFlow<String?> get() = updates.progress
    var updateBusy by mutableStateOf(false)
        private set

    /** Scarica, verifica e installa l'aggiornamento; un errore va nel messaggio. */
    fun installUpdate() {
        if (updateBusy) return
        updateBusy = true
        viewModelScope.launch {
            updates.downloadAndInstall(getApplication())?.let { message = it }
            updateBusy = false
        }
    }

    suspend fun kioskStartOrder() = kioskStartOrder1()

    suspend fun kioskAdd(p: it.cytelin.pos.data.Product, qty: Int): Boolean = kioskAdd1(p, qty)

    suspend fun kioskAddItems(items: List<KioskItem>, qty: Int): List<String>? = kioskAddItems1(items, qty)

    suspend fun kioskSetQty(line: it.cytelin.pos.data.OrderLine, qty: Int) = kioskSetQty1(line, qty)

    suspend fun kioskRemoveLines(ids: List<String>) { dao.deleteLinesById(ids) }

    suspend fun kioskReplaceProduct(line: it.cytelin.pos.data.OrderLine, target: it.cytelin.pos.data.Product, unitCents: Long): Boolean =
        kioskReplaceProduct1(line, target, unitCents)

    suspend fun kioskSetLabel(label: String) = kioskSetLabel1(label)

    suspend fun kioskAbandon() = kioskAbandon1()

    /**
     * Incasso del kiosk: la carta sul POS delle impostazioni (in prova senza POS nessuna carta),
     * poi lo scontrino come alla cassa, con [extraLines] in coda e la comanda se [kitchen].
     */
    fun payKiosk(method: String, extraLines: List<String>, kitchen: Boolean, done: (Boolean, String?) -> Unit) {
        if (paying) return
        if (readOnlyBlocked()) { done(false, license.value.title); return }
        paying = true; cardApproved = false
        viewModelScope.launch { payKiosk1(method, extraLines, kitchen, done) }
    }
}
