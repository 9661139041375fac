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
