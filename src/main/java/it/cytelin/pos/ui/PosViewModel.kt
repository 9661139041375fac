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
import it.cytelin.pos.core.FiscalDevice
import it.cytelin.pos.core.FiscalReply
import it.cytelin.pos.core.InvoicePrint
import it.cytelin.pos.core.LicenseView
import it.cytelin.pos.core.ReceiptData
import it.cytelin.pos.core.ReportSection
import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.core.Ticket
import it.cytelin.pos.core.TicketItem
import it.cytelin.pos.core.VatRow
import it.cytelin.pos.core.buildCourtesyTicket
import it.cytelin.pos.core.buildInvoiceTicket
import it.cytelin.pos.core.buildReceiptTicket
import it.cytelin.pos.core.buildReportTicket
import it.cytelin.pos.core.formatQty
import it.cytelin.pos.core.formatRate
import it.cytelin.pos.core.toCsv
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.core.vatBreakdown
import it.cytelin.pos.data.Customer
import it.cytelin.pos.data.Invoice
import it.cytelin.pos.data.InvoiceLine
import it.cytelin.pos.data.NameTotal
import it.cytelin.pos.data.PosDao
import it.cytelin.pos.data.Receipt
import it.cytelin.pos.data.ReceiptLine
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.Settings
import it.cytelin.pos.data.StockMoveOut
import it.cytelin.pos.data.isSubtotal
import it.cytelin.pos.data.now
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
import kotlinx.coroutines.withContext
import org.json.JSONArray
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

    /** Copia di uno scontrino registrato, col titolo [tag]. */
    fun receiptTicket(detail: ReceiptDetail, tag: String, openDrawer: Boolean): Ticket {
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
            s.columns,
        )
    }

    /** Sulla stampante di cassa (rete, fiscale o a video); un errore va nel messaggio. */
    suspend fun output(t: Ticket) {
        cashOutput { t }?.let { message = it }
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
                    listOf(s["courtesy_msg"]),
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
        viewModelScope.launch { addStockMove1(type, qty, productId, reason, note) }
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

    // Kiosk
}
