/*
 * Keeps the cloud sync state in a private SharedPreferences file and exposes it to the UI as two
 * StateFlows: whether stock sync is on, and a SyncView snapshot. Counters, timestamps, cursors and
 * flags are stored under the P_ keys in the companion object. Rejected items are kept as JSON
 * strings: a map of key to number plus a list of message texts. refreshView rebuilds the snapshot
 * from these preferences and from counts asked of the store and the repo.
 */
package it.cytelin.pos.cloud

import android.app.Application
import android.content.Context
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.SyncStore
import java.io.File
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import org.json.JSONArray
import org.json.JSONObject

class SyncEngine(
    app: Application,
    private val cloud: CloudManager,
    private val repo: Repo,
    private val store: SyncStore,
    private val images: ImageStore? = null
) {

    /**
     * The *_MS values are milliseconds: 3600000 is one hour and 180000 is three minutes.
     */
    private companion object {
        const val CHOICE_MERGE = "merge"
        const val CHOICE_PORTAL = "portal"
        const val DOCS_BATCH = 100
        const val FEATURES_EVERY_MS = 3600000L
        const val MAX_DOC_ROUNDS = 30
        const val MAX_PULL_ROUNDS = 50
        const val MAX_PUSH_ROUNDS = 20
        const val MIN_PUSH_BATCH = 5
        const val PULL_EVERY_MS = 180000L
        const val P_CONFLICTS = "conflicts"
        const val P_CURSOR = "cursor"
        const val P_DOCS_UNAVAILABLE_UNTIL = "docs_unavailable_until"
        const val P_FEATURES_AT = "features_at"
        const val P_FEAT_DEVICE_CATALOG = "feature_device_catalog"
        const val P_FEAT_IMAGES = "feature_images"
        const val P_FEAT_PRICE_LISTS = "feature_price_lists"
        const val P_FEAT_UPSELLING = "feature_upselling"
        const val P_FEAT_VISIBILITY = "feature_visibility"
        const val P_FIRST_ASK = "first_ask"
        const val P_FIRST_CHOICE = "first_choice"
        const val P_FIRST_DONE = "first_done"
        const val P_LAST_ERROR = "last_error"
        const val P_LAST_PULL = "last_pull"
        const val P_LAST_STOCK = "last_stock"
        const val P_LAST_SYNC = "last_sync"
        const val P_PULL_SCHEMA = "pull_schema"
        const val P_REFRESH_CURSOR = "refresh_cursor"
        const val P_REJECTED = "rejected"
        const val P_REJECTED_TEXT = "rejected_text"
        const val P_STOCK_CURSOR = "stock_cursor"
        const val P_STOCK_ENABLED = "stock_enabled"
        const val P_STOCK_FULL = "stock_full"
        const val P_STOCK_UNAVAILABLE_UNTIL = "stock_unavailable_until"
        const val P_UNAVAILABLE_UNTIL = "unavailable_until"
        const val RETRY_UNAVAILABLE_MS = 3600000L
        const val STOCK_MOVES_BATCH = 100
        const val UNAVAILABLE = "\u0000non-disponibile"
        const val WAITING_CHOICE = "\u0000attesa-scelta"
    }

    /**
     * Every P_ key below is read from and written to this one preferences file.
     */
    private val prefs = app.getSharedPreferences("sync", Context.MODE_PRIVATE)
    private val backupDir = File(app.filesDir, "copie")
    private val lock = Mutex()

    /**
     * The flow starts from the stored value, read once at construction; setStockEnabled keeps the
     * stored value and the flow in step.
     */
    private val _stockEnabled = MutableStateFlow(prefs.getBoolean(P_STOCK_ENABLED, false))
    val stockEnabled: StateFlow<Boolean> = _stockEnabled

    private fun setStockEnabled(on: Boolean) {
        // apply() writes to disk in the background, so the flow is updated without waiting for
        // that write.
        prefs.edit().putBoolean(P_STOCK_ENABLED, on).apply()
        _stockEnabled.value = on
    }

    private val _deviceCatalog = MutableStateFlow(prefs.getBoolean(P_FEAT_DEVICE_CATALOG, false))
    private val deviceCatalog: StateFlow<Boolean> = _deviceCatalog

    private val _view = MutableStateFlow(SyncView())
    val view: StateFlow<SyncView> = _view

    /**
     * A missing key reads as 0 and a missing string as "". A missing unavailable-until time
     * therefore counts as available.
     */
    private fun readLong(k: String): Long = prefs.getLong(k, 0L)
    private fun readString(k: String): String = prefs.getString(k, null) ?: ""

    private var applyError: String? = null

    private fun rejectedMap(): MutableMap<String, Long> {
        // A blank or unparsable stored value gives an empty map instead of an error. optLong turns
        // non-numeric entries into 0.
        val obj = try { JSONObject(readString(P_REJECTED).ifBlank { "{}" }) } catch (e: Throwable) { JSONObject() }
        val out = mutableMapOf<String, Long>()
        val keys = obj.keys()
        while (keys.hasNext()) { val k = keys.next(); out[k] = obj.optLong(k) }
        return out
    }

    private fun saveRejected(m: Map<String, Long>, texts: List<String>) {
        val obj = JSONObject()
        m.forEach { (k, v) -> obj.put(k, v) }
        // Only the last 20 texts are stored. For example, 25 texts keep entries 6 to 25.
        val arr = JSONArray(); texts.takeLast(20).forEach { arr.put(it) }
        prefs.edit().putString(P_REJECTED, obj.toString()).putString(P_REJECTED_TEXT, arr.toString()).apply()
    }

    private fun rejectedTexts(): MutableList<String> {
        // An unparsable stored list gives an empty list.
        val arr = try { JSONArray(readString(P_REJECTED_TEXT).ifBlank { "[]" }) } catch (e: Throwable) { JSONArray() }
        return MutableList(arr.length()) { arr.optString(it) }
    }

    /**
     * Each count is wrapped in runCatching, so a failing store or repo shows 0 instead of stopping
     * the refresh. Availability compares the current time with the stored until-timestamps.
     */
    suspend fun refreshView(running: Boolean = false) {
        _view.value = SyncView(
            available = System.currentTimeMillis() >= readLong(P_UNAVAILABLE_UNTIL),
            lastSyncMs = readLong(P_LAST_SYNC),
            dirty = runCatching { store.dirtyCount(prefs.getBoolean(P_FEAT_PRICE_LISTS, false)) }.getOrDefault(0),
            lastError = readString(P_LAST_ERROR),
            rejected = rejectedTexts(),
            conflictsSeen = prefs.getInt(P_CONFLICTS, 0),
            running = running,
            dirtyDocs = runCatching { repo.dirtyDocCount() }.getOrDefault(0),
            docsAvailable = System.currentTimeMillis() >= readLong(P_DOCS_UNAVAILABLE_UNTIL),
            firstSyncAsk = prefs.getBoolean(P_FIRST_ASK, false)
        )
    }

}
