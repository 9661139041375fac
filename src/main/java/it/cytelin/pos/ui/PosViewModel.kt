/*
 * The till's view model. It takes the process singletons from PosApp (Repo, CloudManager,
 * SyncEngine, ImageStore, UpdateManager) and holds what the root and the screens observe: settings,
 * licence, the message line, the ticket preview and the sync splash. The barcode reader hands its
 * codes to scanBarcode, which routes them to the screen that asked for them. Each screen's members
 * stand in its own section below.
 */
package it.cytelin.pos.ui

import android.app.Application
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import it.cytelin.pos.PosApp
import it.cytelin.pos.cloud.CloudManager
import it.cytelin.pos.cloud.ImageStore
import it.cytelin.pos.cloud.LoginResult
import it.cytelin.pos.cloud.StockLogRow
import it.cytelin.pos.cloud.StockOverview
import it.cytelin.pos.cloud.SyncEngine
import it.cytelin.pos.cloud.UpdateManager
import it.cytelin.pos.core.CourtesyData
import it.cytelin.pos.core.CourtesyItem
import it.cytelin.pos.core.Covers
import it.cytelin.pos.core.CustomProto
import it.cytelin.pos.core.FiscalDevice
import it.cytelin.pos.core.FiscalReply
import it.cytelin.pos.core.InvoicePrint
import it.cytelin.pos.core.Keypad
import it.cytelin.pos.core.LicenseView
import it.cytelin.pos.core.MenuChoice
import it.cytelin.pos.core.MenuSlot
import it.cytelin.pos.core.ReceiptData
import it.cytelin.pos.core.ReportSection
import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.core.Ticket
import it.cytelin.pos.core.TicketItem
import it.cytelin.pos.core.Upsell
import it.cytelin.pos.core.VatRow
import it.cytelin.pos.core.buildCourtesyTicket
import it.cytelin.pos.core.buildInvoiceTicket
import it.cytelin.pos.core.buildReceiptTicket
import it.cytelin.pos.core.buildReportTicket
import it.cytelin.pos.core.formatQty
import it.cytelin.pos.core.formatRate
import it.cytelin.pos.core.quotaAmounts
import it.cytelin.pos.core.toCsv
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.core.vatBreakdown
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.Center
import it.cytelin.pos.data.Customer
import it.cytelin.pos.data.DiningRoom
import it.cytelin.pos.data.DiningTable
import it.cytelin.pos.data.FiscalDept
import it.cytelin.pos.data.Invoice
import it.cytelin.pos.data.InvoiceLine
import it.cytelin.pos.data.K
import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.NOTE_MAX
import it.cytelin.pos.data.NameTotal
import it.cytelin.pos.data.NetPrinter
import it.cytelin.pos.data.Order
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.OrderQuota
import it.cytelin.pos.data.OrderType
import it.cytelin.pos.data.PosDao
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.Receipt
import it.cytelin.pos.data.ReceiptLine
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.SUBTOTAL_ID
import it.cytelin.pos.data.Settings
import it.cytelin.pos.data.StockMoveOut
import it.cytelin.pos.data.VatRate
import it.cytelin.pos.data.isCover
import it.cytelin.pos.data.isSubtotal
import it.cytelin.pos.data.now
import it.cytelin.pos.print.CustomFiscalPrinter
import it.cytelin.pos.print.EditFiscalPrinter
import it.cytelin.pos.print.EpsonDevice
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch
import org.json.JSONArray
import kotlinx.coroutines.withContext
import org.json.JSONObject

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
        dao.printers().map { l -> l.filter { !it.deleted } }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    val centers: StateFlow<List<Center>> =
        dao.centers().map { l -> l.filter { !it.deleted } }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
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
        viewModelScope.launch { repo.counterOrder().id.let { orderId.compareAndSet(null, it) } }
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
        viewModelScope.launch { doAddDeptSale(cents, dept, description) }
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

    fun incrementQty(line: OrderLine) { viewModelScope.launch { doIncrementQty(line) } }

    fun decrementQty(line: OrderLine) { viewModelScope.launch { doDecrementQty(line) } }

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

    /** Estremi del documento da annullare: chiusura, numero e data (ggmmaaaa). */
    data class VoidRef(val z: String, val number: String, val date: String)

    /** Fattura completa con le sue righe. */
    data class InvoiceDetail(val invoice: Invoice, val lines: List<InvoiceLine>)

    private val _docRange = MutableStateFlow(todayRange())

    /** Periodo dei documenti: (inizio, fine) in millisecondi; parte da oggi. */
    val docRange: StateFlow<Pair<Long, Long>> = _docRange.asStateFlow()

    fun setDocRange(range: Pair<Long, Long>) { _docRange.value = range }

    /** Il periodo in parole: "Oggi", un solo giorno, o "dal … al …". */
    fun periodLabel(t0: Long, t1: Long): String {
        val from = dayFmt.format(Date(t0))
        val to = dayFmt.format(Date(t1))
        return when {
            from != to -> "dal $from al $to"
            from == dayFmt.format(Date()) -> "Oggi"
            else -> from
        }
    }

    /** Scontrini del periodo scelto. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val documents: StateFlow<List<Receipt>> = _docRange.flatMapLatest { receiptsFlow(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Fatture e note di credito del periodo scelto. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val invoices: StateFlow<List<Invoice>> = _docRange
        .transformLatest { range -> InvoicesBetweenTransform(this@PosViewModel)(this, range) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Rubrica clienti, senza gli eliminati. */
    val customers: StateFlow<List<Customer>> = dao.customers().map { all -> all.filter { !it.deleted } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Scontrini del periodo con una riga che contiene [q] (ricerca dentro le comande). */
    suspend fun receiptIdsContaining(q: String): Set<String> {
        if (q.isBlank()) return emptySet()
        val (t0, t1) = _docRange.value
        return dao.receiptIdsContaining("%${q.trim()}%", t0, t1).toSet()
    }

    /** I documenti sono aperti: lo scanner apre gli scontrini dal codice di cortesia. */
    fun start() = setBarcodeOnDocs(true)

    /** Dettaglio dello scontrino aperto; null lo chiude. */
    var docDetail by mutableStateOf<ReceiptDetail?>(null)

    fun openDocument(r: Receipt) {
        viewModelScope.launch {
            docDetail = ReceiptDetail(r, dao.receiptLines(r.id).sortedWith(ReceiptLinePositionComparator()), dao.payments(r.id))
        }
    }

    fun closeDocDetail() { docDetail = null }

    /** Nota dello scontrino (e della sua fattura). */
    fun setDocumentNote(receipt: Receipt, text: String) {
        viewModelScope.launch { PosViewModelSetDocumentNote(text, this@PosViewModel, receipt).run() }
    }

    /** Nota della fattura (e del suo scontrino). */
    fun setDocumentNote(invoice: Invoice, text: String) {
        viewModelScope.launch { PosViewModelSetInvoiceNote(text, this@PosViewModel, invoice).run() }
    }

    /** Riepilogo IVA dello scontrino, con lo sconto sul totale ripartito. */
    fun receiptVat(detail: ReceiptDetail): List<VatRow> =
        vatBreakdown(detail.lines.map { it.calc() }, if (detail.lines.any { it.isSubtotal() }) 0 else detail.receipt.discountCents)

    fun reprint(detail: ReceiptDetail) {
        viewModelScope.launch { PosViewModelReprint(detail, this@PosViewModel).run() }
    }

    fun reprint(detail: InvoiceDetail) {
        viewModelScope.launch { PosViewModelReprintInvoice(detail, this@PosViewModel).run() }
    }

    /** Data e ora come "31/12/2025 18:30". */
    fun stamp(ms: Long = System.currentTimeMillis()): String = stampFmt.format(Date(ms))

    private val stampFmt = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)

    /** Copia di uno scontrino registrato, col titolo [tag], larga [columns] colonne. */
    fun receiptTicket(detail: ReceiptDetail, tag: String, openDrawer: Boolean, columns: Int = settings.value.columns): Ticket {
        val r = detail.receipt
        val s = settings.value
        val items = detail.lines.map { l ->
            if (l.isSubtotal()) TicketItem("SUBTOTALE", 1.0, 0, l.totalCents, subtotalCents = l.unitCents)
            else TicketItem((if (l.isReturn) "RESO " else "") + l.description, l.qty, l.unitCents, l.totalCents, l.note)
        }
        val fiscal = if (r.fiscalNumber.isBlank()) "" else "Documento commerciale ${fiscalRef(r)}"
        return buildReceiptTicket(
            ReceiptData(
                s.header, tag, r.number, stamp(r.dateTime), r.label, items,
                r.totalCents + r.discountCents, r.discountCents, r.totalCents,
                detail.payments.map { it.method to it.amountCents }, r.changeCents, receiptVat(detail),
                listOf(fiscal, r.note), openDrawer,
            ),
            columns,
        )
    }

    /** Sulla stampante di cassa (rete, fiscale o a video); un errore va nel messaggio. */
    suspend fun output(build: (Int) -> Ticket) {
        cashOutput(build)?.let { message = it }
    }

    fun printCourtesy(detail: ReceiptDetail) {
        viewModelScope.launch { PrintCourtesyAction(detail, this@PosViewModel).execute() }
    }

    /** Scontrino di cortesia di uno scontrino registrato; true se è uscito. */
    suspend fun printCourtesyTicket(receipt: Receipt, lines: List<ReceiptLine>): Boolean {
        val s = settings.value
        val err = cashOutput { w ->
            buildCourtesyTicket(
                CourtesyData(
                    s.header, receipt.number, stamp(receipt.dateTime),
                    listOf(receipt.zNumber, receipt.fiscalNumber).filter { it.isNotBlank() }.joinToString("-"),
                    receipt.label,
                    lines.filter { !it.isSubtotal() }.map { CourtesyItem(it.description, it.qty, it.isReturn) },
                    listOf(s[K.COURTESY_MSG]),
                ),
                w,
            )
        }
        err?.let { message = it }
        return err == null
    }

    /** Estremi proposti per l'annullo: quelli registrati sullo scontrino. */
    fun proposedVoidRef(r: Receipt): VoidRef =
        VoidRef(r.zNumber, r.fiscalNumber, SimpleDateFormat("ddMMyyyy", Locale.ITALY).format(Date(r.dateTime)))

    /** Annullo fiscale: la stampante emette il documento di annullo, poi lo scontrino è segnato annullato. */
    fun voidReceipt(detail: ReceiptDetail, ref: VoidRef = proposedVoidRef(detail.receipt)) {
        val s = settings.value
        val z = ref.z.toIntOrNull()
        val n = ref.number.toIntOrNull()
        if (z == null || n == null || ref.date.length != 8) {
            message = "Indicare chiusura, numero e data (ggmmaaaa) del documento da annullare"
            return
        }
        if (!s.fiscalOn) { message = "Stampante fiscale non configurata"; return }
        viewModelScope.launch {
            fiscalError(fiscalDevice(s.fiscalModel, s.fiscalIp, s.fiscalPort).voidReceipt(z, n, ref.date, s.fiscalSerial))?.let {
                message = "Annullo non riuscito: $it"
                return@launch
            }
            markVoided(detail.receipt)
        }
    }

    /** Annulla una registrazione senza documento fiscale: resta visibile, segnata annullata. */
    fun voidRegistration(receiptId: String) {
        val r = docDetail?.receipt?.takeIf { it.id == receiptId } ?: documents.value.firstOrNull { it.id == receiptId } ?: return
        viewModelScope.launch { markVoided(r) }
    }

    private suspend fun markVoided(r: Receipt) {
        val ts = now()
        dao.voidReceipt(r.id, ts)
        docDetail = docDetail?.let { if (it.receipt.id == r.id) it.copy(receipt = it.receipt.copy(voided = true, voidedAt = ts)) else it }
        message = "Scontrino n. ${r.number} annullato"
    }

    /** PDF dello scontrino nella cartella dei documenti dell'app. */
    fun printDocumentPdf(r: Receipt) {
        viewModelScope.launch {
            val lines = receiptTicket(ReceiptDetail(r, dao.receiptLines(r.id), dao.payments(r.id)), "COPIA", false)
                .toPlainText().lines()
            val dir = getApplication<Application>().getExternalFilesDir(null) ?: getApplication<Application>().filesDir
            val file = File(dir, "scontrino-${r.number}.pdf")
            message = runCatching {
                withContext(Dispatchers.IO) {
                    val pdf = PdfDocument()
                    val paint = Paint().apply { typeface = Typeface.MONOSPACE; textSize = 9f }
                    lines.chunked(70).forEachIndexed { i, page ->
                        val p = pdf.startPage(PdfDocument.PageInfo.Builder(300, 842, i + 1).create())
                        page.forEachIndexed { j, l -> p.canvas.drawText(l, 12f, 24f + j * 11f, paint) }
                        pdf.finishPage(p)
                    }
                    file.outputStream().use { pdf.writeTo(it) }
                    pdf.close()
                }
            }.fold({ "PDF salvato: ${file.path}" }, { "PDF non creato: ${it.message ?: it}" })
        }
    }

    /** Dettaglio della fattura aperta; null lo chiude. */
    var invoiceDetail by mutableStateOf<InvoiceDetail?>(null)

    fun openInvoice(inv: Invoice) {
        viewModelScope.launch { invoiceDetail = InvoiceDetail(inv, dao.invoiceLines(inv.id).sortedBy { it.position }) }
    }

    fun closeInvoiceDetail() { invoiceDetail = null }

    /** La fattura (o nota di credito) emessa da uno scontrino. */
    fun openInvoiceOfReceipt(r: Receipt) {
        viewModelScope.launch {
            val inv = dao.invoiceOfReceipt(r.id)
            if (inv == null) message = "Nessuna fattura per lo scontrino n. ${r.number}" else openInvoice(inv)
        }
    }

    /** Copia di cortesia della fattura, [copies] volte. */
    suspend fun printInvoice(inv: Invoice, lines: List<InvoiceLine>, payments: List<Pair<String, Long>>, openDrawer: Boolean, copies: Int) {
        val s = settings.value
        val vat = lines.groupBy { it.vatRate to it.nature }.map { (k, l) ->
            Triple(if (k.second.isNotBlank()) k.second else formatRate(k.first), l.sumOf { it.netCents }, l.sumOf { it.grossCents - it.netCents })
        }
        val buyer = listOf(
            inv.customerName, inv.customerAddress,
            inv.customerVat.ifBlank { null }?.let { "P. IVA $it" } ?: "",
            inv.customerFiscalCode.ifBlank { null }?.let { "C.F. $it" } ?: "",
            inv.customerSdi.ifBlank { null }?.let { "Codice SDI $it" } ?: "",
            inv.customerPec,
        )
        for (i in 1..copies) {
            val err = cashOutput { w ->
                buildInvoiceTicket(
                    InvoicePrint(
                        s.header, inv.title, "del " + dayFmt.format(Date(inv.date)),
                        if (copies > 1) "COPIA $i DI $copies" else "COPIA DI CORTESIA", buyer,
                        lines.map { TicketItem(it.description, it.qty, if (it.qty != 0.0) (it.grossCents / it.qty).roundToLong() else 0, it.grossCents) },
                        vat, inv.totalCents, payments, listOf(inv.causale, inv.note), openDrawer && i == 1,
                    ),
                    w,
                )
            }
            if (err != null) { message = err; return }
        }
    }

    /** Segna le fatture come inviate al SDI. */
    fun markInvoicesSent(list: List<Invoice>) {
        viewModelScope.launch { MarkInvoicesSentAction(list, this@PosViewModel).execute() }
    }

    fun saveCustomer(customer: Customer, onSaved: (Customer) -> Unit) {
        viewModelScope.launch { PosViewModelSaveCustomer(customer, this@PosViewModel, onSaved).run() }
    }

    /** Toglie il cliente dalla rubrica; l'eliminazione va al portale con la sincronizzazione. */
    fun deleteCustomer(customer: Customer) {
        viewModelScope.launch { dao.upsertCustomer(customer.copy(deleted = true, dirty = true, updatedAt = now())) }
    }

    fun fiscalXReport() = fiscalCommand("Lettura X") { it.xReport() }

    fun fiscalDeptReport() = fiscalCommand("Riepilogo reparti") { it.departmentReport() }

    /** Chiusura Z; se richiesto, prima il riepilogo dei reparti. */
    fun fiscalZReport() {
        val withDepts = settings.value.zDeptReport
        fiscalCommand("Chiusura Z") { d ->
            if (withDepts && d.hasDepartmentReport) fiscalError(d.departmentReport())?.let { message = "Riepilogo reparti: $it" }
            d.zReport()
        }
    }

    private fun fiscalCommand(what: String, op: suspend (FiscalDevice) -> Result<FiscalReply>) {
        val s = settings.value
        if (!s.fiscalOn) { message = "Stampante fiscale non configurata"; return }
        viewModelScope.launch {
            val err = fiscalError(op(fiscalDevice(s.fiscalModel, s.fiscalIp, s.fiscalPort)))
            message = if (err == null) "$what: stampa eseguita" else "$what non riuscita: $err"
        }
    }

    /** Incassi del periodo caricato; null finché non è pronto. */
    var report by mutableStateOf<ReportData?>(null)

    fun loadReport(t0: Long, t1: Long) {
        viewModelScope.launch {
            val receipts = dao.validReceipts(t0, t1)
            report = ReportData(
                t0, t1, dao.summary(t0, t1), dao.byPayment(t0, t1), dao.byFiscalDept(t0, t1),
                dao.byCategory(t0, t1), dao.byProduct(t0, t1),
                vatBreakdown(dao.periodLines(t0, t1).map { it.calc() }), receipts,
            )
        }
    }

    fun printReport() {
        val r = report ?: return
        val s = settings.value
        val sections = listOf(
            ReportSection("Per metodo di pagamento", r.byPayment.map { it.name to it.total }),
            ReportSection("Per reparto fiscale", r.byFiscalDept.map { it.name to it.total }),
            ReportSection("Quadro IVA", r.vat.map { "IVA ${formatRate(it.rate)}" to it.vat }),
            ReportSection("Per categoria", r.byCategory.map { it.name to it.total }),
        )
        viewModelScope.launch {
            cashOutput { w -> buildReportTicket(s.header, periodLabel(r.t0, r.t1), r.summary.total, r.summary.count, sections, w) }
                ?.let { message = it }
        }
    }

    /** Incassi del periodo come CSV (";" e virgola decimale, per i fogli di calcolo italiani). */
    fun reportCsv(): String {
        val r = report ?: return ""
        val rows = mutableListOf(
            listOf("Sezione", "Voce", "Quantità", "Importo"),
            listOf("Periodo", periodLabel(r.t0, r.t1), "${r.summary.count}", r.summary.total.toEuro()),
        )
        fun section(title: String, l: List<NameTotal>) = l.forEach { rows += listOf(title, it.name, formatQty(it.qty), it.total.toEuro()) }
        section("Pagamento", r.byPayment)
        section("Reparto", r.byFiscalDept)
        section("Categoria", r.byCategory)
        section("Prodotto", r.byProduct)
        r.vat.forEach { rows += listOf("IVA", formatRate(it.rate), it.net.toEuro(), it.vat.toEuro()) }
        r.receipts.forEach { rows += listOf("Scontrino", "N. ${it.number} del ${stamp(it.dateTime)}", it.label, it.totalCents.toEuro()) }
        return toCsv(rows)
    }

    /** Elimina tutti gli scontrini registrati, con righe e pagamenti. */
    fun clearReceipts() {
        viewModelScope.launch {
            dao.clearReceiptLines()
            dao.clearPayments()
            dao.clearReceipts()
            report?.let { loadReport(it.t0, it.t1) }
            message = "Incassi azzerati"
        }
    }

    /** Incassi, magazzino e impostazioni sbloccati con la password del titolare. */
    var unlocked by mutableStateOf(false)

    /** Una richiesta al portale è in corso. */
    var cloudBusy by mutableStateOf(false)

    /** Sblocco con l'account del portale; [onError] riceve null se è riuscito. */
    fun unlockWithAccount(email: String, password: String, otp: String, onError: (String?) -> Unit) {
        cloudBusy = true
        viewModelScope.launch {
            val r = cloud.login(cloud.url, email, password, otp)
            cloudBusy = false
            when (r) {
                is LoginResult.Ok -> { unlocked = true; onError(null) }
                is LoginResult.Error -> onError(r.message)
            }
        }
    }

    /** Magazzino letto dal portale; null finché non c'è. */
    var stockOverview by mutableStateOf<StockOverview?>(null)
    var stockBusy by mutableStateOf(false)
    var stockError by mutableStateOf<String?>(null)

    /** Movimenti di un prodotto letti dal portale; null mentre si leggono. */
    var stockLog by mutableStateOf<List<StockLogRow>?>(null)

    fun loadStock() {
        stockBusy = true
        viewModelScope.launch {
            val (o, err) = syncEngine.stockOverview()
            o?.let { stockOverview = it }
            stockError = err
            stockBusy = false
        }
    }

    /** Rilettura senza indicatore né errore, dopo un movimento. */
    suspend fun loadStockQuietly() {
        syncEngine.stockOverview().first?.let { stockOverview = it }
    }

    /** Giacenze da mostrare, per prodotto. */
    @OptIn(ExperimentalCoroutinesApi::class)
    val stockBadges: StateFlow<Map<String, StockInfo>> = dao.stockLevels().flatMapLatest { stockBadgesFlow(it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyMap())

    /** Movimenti manuali in uscita verso il portale. */
    val stockMovesOut: StateFlow<List<StockMoveOut>> = dao.stockMovesOut()
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    fun retryPendingMoves() {
        viewModelScope.launch { message = syncEngine.sync(manual = true) ?: "Movimenti inviati" }
    }

    fun discardPendingMoves() {
        viewModelScope.launch {
            stockMovesOut.value.filter { it.sentAt == null }.forEach { dao.deleteStockMove(it.externalId) }
        }
    }

    fun removeStockMove(externalId: String) {
        viewModelScope.launch { dao.deleteStockMove(externalId) }
    }

    /** Impostazioni di una categoria sul portale; la risposta aggiorna il magazzino mostrato. */
    fun saveStockCategory(categoryId: String, manage: Boolean, min: Double?) =
        stockSettings("categories", JSONObject().put("ids", JSONArray().put(categoryId))
            .put("manageStock", manage).put("minLevel", min ?: JSONObject.NULL))

    /** Impostazioni dei prodotti: a magazzino (null = dalla categoria), scorta minima, unità. */
    fun saveStockProducts(ids: List<String>, manage: Boolean?, min: Double?, unit: String) =
        stockSettings("products", JSONObject().put("ids", JSONArray(ids))
            .put("manageStock", manage ?: JSONObject.NULL).put("minLevel", min ?: JSONObject.NULL).put("unit", unit))

    private fun stockSettings(path: String, body: JSONObject) {
        stockBusy = true
        viewModelScope.launch {
            val (o, err) = syncEngine.stockSettings(path, body)
            o?.let { stockOverview = it }
            stockError = err
            message = err ?: "Impostazioni del magazzino salvate"
            stockBusy = false
        }
    }

    /** Carico, scarico o giacenza iniziale, registrato qui e spedito al portale. */
    fun addStockMove(productId: String, type: String, qty: Double, reason: String, note: String) {
        viewModelScope.launch { doAddStockMove(type, qty, productId, reason, note) }
    }

    /** Inventario: il conteggio va al portale, che scrive la differenza. */
    fun stockInventory(productId: String, counted: Double, note: String) {
        stockBusy = true
        viewModelScope.launch {
            val (_, err) = syncEngine.stockInventory(productId, counted, note)
            message = err ?: "Inventario registrato"
            stockBusy = false
            if (err == null) loadStockQuietly()
        }
    }

    fun loadStockLog(productId: String) {
        stockLog = null
        viewModelScope.launch {
            val (rows, err) = syncEngine.stockLog(productId)
            stockLog = rows ?: emptyList()
            err?.let { message = it }
        }
    }

    // Archivi e impostazioni

    /** Il portale lascia al dispositivo descrizioni, immagini e messaggi del totem. */
    val deviceCatalog: StateFlow<Boolean> = syncEngine.deviceCatalog

    /** Menu aperto nell'editor degli archivi; null = chiuso. */
    var menuDraft by mutableStateOf<Menu?>(null)

    // Ogni modifica del catalogo si marca da inviare al portale (dirty) con l'ora della modifica.
    fun saveCategory(c: Category) = viewModelScope.launch {
        dao.upsertCategory(c.copy(updatedAt = now(), dirty = true))
    }

    fun deleteCategory(c: Category) = viewModelScope.launch { doDeleteCategory(c) }

    /** "Tutte sul totem" / "Nessuna": la visibilità sul totem di tutte le categorie del locale. */
    fun setCategoriesOnKiosk(cats: List<Category>, on: Boolean) = viewModelScope.launch {
        val t = now()
        dao.upsertCategories(cats.filter { !it.shared && it.kioskVisible != on }
            .map { it.copy(kioskVisible = on, updatedAt = t, dirty = true) })
    }

    fun saveProduct(p: Product) = viewModelScope.launch {
        dao.upsertProduct(p.copy(updatedAt = now(), dirty = true))
    }

    fun deleteProduct(p: Product) = viewModelScope.launch { doDeleteProduct(p) }

    /** "Esaurito oggi": l'elenco del giorno in kiosk_sold_out. */
    fun setSoldOut(productId: String, out: Boolean) = viewModelScope.launch {
        val today = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ITALY).format(java.util.Date())
        val s = settings.value
        val catalog = it.cytelin.pos.core.KioskCatalog(
            soldOut = it.cytelin.pos.core.KioskCatalog.parseSoldOut(s[it.cytelin.pos.data.K.KIOSK_SOLD_OUT], today))
        repo.setSettings(mapOf(it.cytelin.pos.data.K.KIOSK_SOLD_OUT to
            catalog.withSoldOut(productId, out).formatSoldOut(today)))
    }

    fun saveDept(d: FiscalDept) = viewModelScope.launch {
        dao.upsertFiscalDept(d.copy(updatedAt = now(), dirty = true))
    }

    fun saveVat(v: VatRate) = viewModelScope.launch {
        dao.upsertVat(v.copy(updatedAt = now(), dirty = true))
    }

    /**
     * Carica sul portale l'immagine scelta e ne restituisce l'hash; null (con il motivo nel
     * messaggio) se non si legge o il portale la rifiuta.
     */
    suspend fun uploadImage(uri: android.net.Uri, kind: String): String? {
        val bytes = ReadImageBytesAction(getApplication(), uri).run()
        if (bytes == null) { message = "Immagine non leggibile"; return null }
        val type = getApplication<Application>().contentResolver.getType(uri) ?: "image/jpeg"
        val r = runCatching { cloud.upload("/device/images?kind=$kind", bytes, type) }.getOrNull()
        val hash = r?.body?.optString("hash").orEmpty()
        if (r == null || r.code !in 200..299 || !it.cytelin.pos.core.Sync.isImageHash(hash)) {
            message = "Caricamento non riuscito" + (r?.error?.takeIf { it.isNotBlank() }?.let { ": $it" } ?: "")
            return null
        }
        return hash
    }

    fun testPrinter(p: NetPrinter) = viewModelScope.launch { TestPrinterAction(p, this@PosViewModel).run() }

    fun savePrinter(p: NetPrinter) = viewModelScope.launch {
        dao.upsertPrinter(p.copy(updatedAt = now(), dirty = true))
    }

    /** Elimina la stampante (tombstone) e la sgancia dai centri che la usavano. */
    fun deletePrinter(p: NetPrinter) = viewModelScope.launch {
        val t = now()
        dao.detachPrinter(p.id, t)
        dao.upsertPrinter(p.copy(deleted = true, updatedAt = t, dirty = true))
    }

    /** Salva il centro e gli assegna esattamente le categorie [catIds], togliendole ad altri centri. */
    fun saveCenterWithCategories(c: Center, catIds: Set<String>) = viewModelScope.launch {
        val t = now()
        dao.upsertCenter(c.copy(updatedAt = t, dirty = true))
        val cats = dao.categories().first()
        dao.upsertCategories(cats.mapNotNull { cat ->
            when {
                cat.id in catIds && cat.centerId != c.id -> cat.copy(centerId = c.id, updatedAt = t, dirty = true)
                cat.id !in catIds && cat.centerId == c.id -> cat.copy(centerId = null, updatedAt = t, dirty = true)
                else -> null
            }
        })
    }

    fun deleteCenter(c: Center) = viewModelScope.launch {
        dao.upsertCenter(c.copy(deleted = true, updatedAt = now(), dirty = true))
    }

    /** Prova della stampante fiscale con modello, indirizzo e porta scritti nelle impostazioni. */
    fun testFiscal(modelName: String, ip: String, port: Int) =
        viewModelScope.launch { TestFiscalAction(this@PosViewModel, modelName, ip, port).run() }

    /** Il prossimo numero d'ordine del totem riparte da 1. */
    fun resetKioskOrderNo() = viewModelScope.launch { repo.setSettings(mapOf(it.cytelin.pos.data.K.KIOSK_ORDER_NO to "0")) }

    /** Salva la bozza delle impostazioni. */
    fun saveSettings(values: Map<String, String>) = viewModelScope.launch {
        repo.setSettings(values)
        message = "Impostazioni salvate"
    }

    /** Attiva la cassa sul portale col codice; [done] riceve l'esito da mostrare. */
    fun activateLicense(portalUrl: String, code: String, done: (String) -> Unit) = viewModelScope.launch {
        done(when (val r = cloud.activate(portalUrl, code)) {
            is it.cytelin.pos.cloud.ActivationResult.Done -> r.message
            is it.cytelin.pos.cloud.ActivationResult.Pending -> r.message
            is it.cytelin.pos.cloud.ActivationResult.StoreFull -> r.message
            is it.cytelin.pos.cloud.ActivationResult.Error -> r.message
        })
    }

    /** "Controlla ora": controllo della licenza sul portale; [done] riceve il motivo o l'esito. */
    fun checkLicense(done: (String) -> Unit) = viewModelScope.launch {
        done(cloud.check() ?: "Licenza controllata")
    }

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

    /** Varianti del catalogo (aggiunte e "togli"), che il kiosk propone sui prodotti. */
    val variants: StateFlow<List<it.cytelin.pos.data.Variant>> =
        dao.variants().stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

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

    suspend fun kioskStartOrder() = doKioskStartOrder()

    suspend fun kioskAdd(p: it.cytelin.pos.data.Product, qty: Int): Boolean = doKioskAdd(p, qty)

    suspend fun kioskAddItems(items: List<KioskItem>, qty: Int): List<String>? = doKioskAddItems(items, qty)

    suspend fun kioskSetQty(line: it.cytelin.pos.data.OrderLine, qty: Int) = doKioskSetQty(line, qty)

    suspend fun kioskRemoveLines(ids: List<String>) { dao.deleteLinesById(ids) }

    suspend fun kioskReplaceProduct(line: it.cytelin.pos.data.OrderLine, target: it.cytelin.pos.data.Product, unitCents: Long): Boolean =
        doKioskReplaceProduct(line, target, unitCents)

    suspend fun kioskSetLabel(label: String) = doKioskSetLabel(label)

    suspend fun kioskAbandon() = doKioskAbandon()

    /**
     * Incasso del kiosk: la carta sul POS delle impostazioni (in prova senza POS nessuna carta),
     * poi lo scontrino come alla cassa, con [extraLines] in coda e la comanda se [kitchen].
     */
    fun payKiosk(method: String, extraLines: List<String>, kitchen: Boolean, done: (Boolean, String?) -> Unit) {
        if (paying) return
        if (readOnlyBlocked()) { done(false, license.value.title); return }
        paying = true; cardApproved = false
        viewModelScope.launch { doPayKiosk(method, extraLines, kitchen, done) }
    }
}
