/*
 * Runs the device's stock calls against the cloud portal and keeps the sync bookkeeping in the
 * "pos_sync" preferences. Every stock call and every restore runs under one shared Mutex, so they
 * run one at a time with whatever else holds that lock. Stock calls return a pair that carries
 * either a result or an Italian error message for the user. The stock-enabled flag is stored in
 * preferences and mirrored in a StateFlow that the UI can observe.
 */
package it.cytelin.pos.cloud

import android.content.Context
import it.cytelin.pos.data.SyncStore
import java.io.File
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

class SyncEngine(app: Context, private val cloud: CloudManager, private val store: SyncStore) {

    private val prefs = app.getSharedPreferences("pos_sync", Context.MODE_PRIVATE)
    private val backupDir = File(app.filesDir, "backup")
    /**
     * A kotlinx Mutex is not reentrant, so code running inside stockCall or restoring must not try
     * to take this lock again.
     */
    private val lock = Mutex()

    private companion object {
        const val CURSOR = "cursor"
        const val FIRST_DONE = "first_done"
        const val FIRST_CHOICE = "first_choice"
        const val STOCK_ENABLED = "stock_enabled"
    }

    // ---- Magazzino ----

    private val _stockEnabled = MutableStateFlow(prefs.getBoolean(STOCK_ENABLED, false))
    val stockEnabled = _stockEnabled.asStateFlow()

    /** Ogni chiamata del magazzino dal vivo rientra in fila dopo la sincronizzazione. */
    private suspend fun <T> stockCall(block: suspend () -> Pair<T?, String?>): Pair<T?, String?> =
        lock.withLock {
            // The canSync check runs after the lock is acquired, so it reflects the state once
            // earlier holders have finished.
            if (!cloud.canSync()) return Pair(null, "Cassa non attiva sul portale")
            // Any Throwable thrown by the block becomes an error pair, using its message or, if
            // that is null, the exception's simple class name.
            try {
                block()
            } catch (e: Throwable) {
                Pair(null, e.message ?: e.javaClass.simpleName)
            }
        }

    /**
     * The value is written to preferences and then to the flow, so a later read from preferences
     * after a restart agrees with what observers last saw.
     */
    private fun setStockEnabled(on: Boolean) {
        prefs.edit().putBoolean(STOCK_ENABLED, on).apply()
        _stockEnabled.value = on
    }

    /** Un messaggio chiaro anche quando il portale non conosce la rotta: vuol dire che va aggiornato. */
    private fun stockProblem(r: CloudManager.Response, what: String): String =
        if (r.code == 404) "Il portale non ha ancora la gestione del magazzino dalla cassa: va aggiornato"
        else r.error.ifBlank { "$what non riuscito (errore ${r.code})" }

    suspend fun stockOverview(): Pair<StockOverview?, String?> = stockCall {
        val r = cloud.api("GET", "/device/stock/overview")
        val b = r.body
        // A non-200 code or a null body ends the call early; a 404 means the portal lacks the
        // route, and stockProblem turns it into the message saying it must be updated.
        if (r.code != 200 || b == null) return@stockCall Pair(null, stockProblem(r, "Lettura del magazzino"))
        // Every successful read of the overview also saves the portal's enabled flag.
        StockJson.overview(b).also { setStockEnabled(it.enabled) }.let { Pair(it, null) }
    }

    suspend fun stockSettings(path: String, body: JSONObject): Pair<StockOverview?, String?> = stockCall {
        val r = cloud.api("PUT", "/device/stock/$path", body)
        val b = r.body
        if (r.code != 200 || b == null) return@stockCall Pair(null, stockProblem(r, "Salvataggio"))
        pullStock() // si riallinea il magazzino locale
        Pair(StockJson.overview(b), null)
    }

    /**
     * L'inventario: un ADJUST col conteggio reale, datato, con nota; prima si spingono vendite e
     * movimenti, dopo si riallinea il magazzino locale.
     */
    suspend fun stockInventory(productId: String, counted: Double, note: String): Pair<String?, String?> =
        stockCall {
            // Order matters: sales go first, then pending movements, so the counted quantity
            // replaces a level that already includes them.
            pushDocs()?.let { return@stockCall Pair(null, "Prima dell'inventario vanno inviate le vendite: $it") }
            pushStockMoves()?.let { return@stockCall Pair(null, it) } // movimenti non ancora spinti prima di contare
            // Each call creates a fresh random externalId, so repeating the call sends a separate
            // movement.
            val mv = JSONObject().put("externalId", UUID.randomUUID().toString())
                .put("productId", productId).put("reason", "ADJUST").put("counted", counted)
                .put("subReason", "inventario").put("note", note)
                .put("dateTime", System.currentTimeMillis())
            val r = cloud.api("POST", "/device/stock/movements",
                JSONObject().put("movements", JSONArray().put(mv)))
            val b = r.body
            if (r.code != 200 || b == null) return@stockCall Pair(null, stockProblem(r, "Inventario"))
            pullStock()
            // Returns the status of the first result, or null when "results" is missing or empty,
            // with no error in either case.
            Pair(b.optJSONArray("results")?.takeIf { it.length() > 0 }?.getJSONObject(0)?.optString("status"), null)
        }

    /** Il log dei movimenti di un prodotto, letto dal vivo dal portale. */
    suspend fun stockLog(productId: String): Pair<List<StockLogRow>?, String?> = stockCall {
        // Encoding keeps characters such as "&" or spaces in the id from breaking the query
        // string; only the first page is requested.
        val pid = java.net.URLEncoder.encode(productId, "UTF-8")
        val r = cloud.api("GET", "/device/stock/movements?productId=$pid&page=1")
        val b = r.body
        if (r.code != 200 || b == null) return@stockCall Pair(null, stockProblem(r, "Lettura dei movimenti"))
        Pair(StockJson.log(b), null)
    }

    /** Sostituisce il catalogo locale, salvando prima una copia di sicurezza datata. */
    private suspend fun replaceLocal() {
        // The timestamp has minute precision, so two replacements within the same minute produce
        // the same file name.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmm", Locale.ITALY).format(Date())
        store.replaceLocalCatalog(File(backupDir, "catalogo-prima-della-sincronizzazione-$stamp.json"), "0.8.3")
    }

    /** Prima sincronizzazione: registra la scelta e sincronizza subito. */
    suspend fun chooseFirstSync(portal: Boolean): String? {
        // The choice is saved before sync runs, so the sync that follows can read it.
        prefs.edit().putString(FIRST_CHOICE, if (portal) "portal" else "merge").apply()
        return sync(manual = true)
    }

    /** Cancella tutte le preferenze di sincronizzazione: la prossima sincronizzazione riparte da zero. */
    fun reset() {
        prefs.edit().clear().apply()
        _stockEnabled.value = false
    }

    /** Dopo un ripristino: il vecchio libro degli scambi non vale più, si riparte da zero. */
    suspend fun <T> restoring(block: suspend () -> T): T = lock.withLock {
        val result = block()
        // This runs only if the block returns normally; it clears every key, then leaves only
        // FIRST_DONE set to true and the cursor set to 0.
        prefs.edit().clear().putBoolean(FIRST_DONE, true).putLong(CURSOR, 0).apply()
        result
    }
}
