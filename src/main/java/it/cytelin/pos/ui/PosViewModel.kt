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
import kotlinx.coroutines.flow.map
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

    /** Stampanti di rete, senza le eliminate. */
    val printers: StateFlow<List<it.cytelin.pos.data.NetPrinter>> = dao.printers()
        .map { l -> l.filter { !it.deleted } }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Centri di produzione delle comande, senza gli eliminati. */
    val centers: StateFlow<List<it.cytelin.pos.data.Center>> = dao.centers()
        .map { l -> l.filter { !it.deleted } }.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    /** Il portale lascia al dispositivo descrizioni, immagini e messaggi del totem. */
    val deviceCatalog: StateFlow<Boolean> = syncEngine.deviceCatalog

    /** Menu aperto nell'editor degli archivi; null = chiuso. */
    var menuDraft by mutableStateOf<it.cytelin.pos.data.Menu?>(null)

    // Ogni modifica del catalogo si marca da inviare al portale (dirty) con l'ora della modifica.
    fun saveCategory(c: it.cytelin.pos.data.Category) = viewModelScope.launch {
        dao.upsertCategory(c.copy(updatedAt = it.cytelin.pos.data.now(), dirty = true))
    }

    fun deleteCategory(c: it.cytelin.pos.data.Category) = viewModelScope.launch { deleteCategory1(c) }

    /** "Tutte sul totem" / "Nessuna": la visibilità sul totem di tutte le categorie del locale. */
    fun setCategoriesOnKiosk(cats: List<it.cytelin.pos.data.Category>, on: Boolean) = viewModelScope.launch {
        val t = it.cytelin.pos.data.now()
        dao.upsertCategories(cats.filter { !it.shared && it.kioskVisible != on }
            .map { it.copy(kioskVisible = on, updatedAt = t, dirty = true) })
    }

    fun saveProduct(p: it.cytelin.pos.data.Product) = viewModelScope.launch {
        dao.upsertProduct(p.copy(updatedAt = it.cytelin.pos.data.now(), dirty = true))
    }

    fun deleteProduct(p: it.cytelin.pos.data.Product) = viewModelScope.launch { deleteProduct1(p) }

    /** "Esaurito oggi": l'elenco del giorno in kiosk_sold_out. */
    fun setSoldOut(productId: String, out: Boolean) = viewModelScope.launch {
        val today = java.text.SimpleDateFormat("yyyyMMdd", java.util.Locale.ITALY).format(java.util.Date())
        val s = settings.value
        val catalog = it.cytelin.pos.core.KioskCatalog(
            soldOut = it.cytelin.pos.core.KioskCatalog.parseSoldOut(s[it.cytelin.pos.data.K.KIOSK_SOLD_OUT], today))
        repo.setSettings(mapOf(it.cytelin.pos.data.K.KIOSK_SOLD_OUT to
            catalog.withSoldOut(productId, out).formatSoldOut(today)))
    }

    fun saveDept(d: it.cytelin.pos.data.FiscalDept) = viewModelScope.launch {
        dao.upsertFiscalDept(d.copy(updatedAt = it.cytelin.pos.data.now(), dirty = true))
    }

    fun saveVat(v: it.cytelin.pos.data.VatRate) = viewModelScope.launch {
        dao.upsertVat(v.copy(updatedAt = it.cytelin.pos.data.now(), dirty = true))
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

    fun testPrinter(p: it.cytelin.pos.data.NetPrinter) = viewModelScope.launch { TestPrinterAction(p, this@PosViewModel).run() }

    fun savePrinter(p: it.cytelin.pos.data.NetPrinter) = viewModelScope.launch {
        dao.upsertPrinter(p.copy(updatedAt = it.cytelin.pos.data.now(), dirty = true))
    }

    /** Elimina la stampante (tombstone) e la sgancia dai centri che la usavano. */
    fun deletePrinter(p: it.cytelin.pos.data.NetPrinter) = viewModelScope.launch {
        val t = it.cytelin.pos.data.now()
        dao.detachPrinter(p.id, t)
        dao.upsertPrinter(p.copy(deleted = true, updatedAt = t, dirty = true))
    }

    /** Salva il centro e gli assegna esattamente le categorie [catIds], togliendole ad altri centri. */
    fun saveCenterWithCategories(c: it.cytelin.pos.data.Center, catIds: Set<String>) = viewModelScope.launch {
        val t = it.cytelin.pos.data.now()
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

    fun deleteCenter(c: it.cytelin.pos.data.Center) = viewModelScope.launch {
        dao.upsertCenter(c.copy(deleted = true, updatedAt = it.cytelin.pos.data.now(), dirty = true))
    }

    /** Prova della stampante fiscale con modello, indirizzo e porta scritti nelle impostazioni. */
    fun testFiscal(modelName: String, ip: String, port: Int) =
        viewModelScope.launch { TestFiscalAction(this@PosViewModel, modelName, ip, port).run() }

    /** Motivo di un esito fallito della stampante fiscale; null se è andato a buon fine. */
    fun fiscalError(result: Result<it.cytelin.pos.core.FiscalReply>): String? = result.fold(
        { r -> if (r.ok) null else r.error.ifBlank { "la stampante ha risposto con un errore" } },
        { e -> e.message?.takeIf { it.isNotBlank() } ?: "stampante non raggiungibile" })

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
}
