/*
 * Keeps the cloud sync state in a private SharedPreferences file and exposes it to the UI as two
 * StateFlows: whether stock sync is on, and a SyncView snapshot. Counters, timestamps, cursors and
 * flags are stored under the P_ keys in the companion object. Rejected items are kept as JSON
 * strings: a map of key to number plus a list of message texts. refreshView rebuilds the snapshot
 * from these preferences and from counts asked of the store and the repo.
 */
package it.cytelin.pos.cloud

import android.content.Context
import it.cytelin.pos.core.Sync
import it.cytelin.pos.data.OutgoingRecord
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.StockPending
import it.cytelin.pos.data.SyncStore
import it.cytelin.pos.data.applyStock
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincronizzazione dei dati locali con il portale.
 */
class SyncEngine(
    context: Context,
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
        // Both sentinels begin with a NUL character, which lets callers tell them apart from error
        // text.
        /** Stato: sincronizzazione non disponibile sul portale. */
        const val UNAVAILABLE = "\u0000non-disponibile"
        /** Sentinella: sincronizzazione in attesa della scelta importa/sovrascrivi. */
        const val WAITING_CHOICE = "\u0000attesa-scelta"
    }

    /**
     * Every P_ key below is read from and written to this one preferences file.
     */
    private val prefs = context.getSharedPreferences("sync", Context.MODE_PRIVATE)
    private val backupDir = File(context.filesDir, "copie")

    /**
     * The flow starts from the stored value, read once at construction; setStockEnabled keeps the
     * stored value and the flow in step.
     */
    private val _stockEnabled = MutableStateFlow(prefs.getBoolean(P_STOCK_ENABLED, false))
    val stockEnabled: StateFlow<Boolean> = _stockEnabled

    /**
     * The value is written to preferences and then to the flow, so a later read from preferences
     * after a restart agrees with what observers last saw.
     */
    private fun setStockEnabled(on: Boolean) {
        // apply() writes to disk in the background, so the flow is updated without waiting for
        // that write.
        prefs.edit().putBoolean(P_STOCK_ENABLED, on).apply()
        _stockEnabled.value = on
    }

    /**
     * Starts from the stored flag and changes only after a successful fetch in readFeatures; a
     * fresh cache returns early without touching it.
     */
    private val _deviceCatalog = MutableStateFlow(prefs.getBoolean(P_FEAT_DEVICE_CATALOG, false))
    val deviceCatalog: StateFlow<Boolean> = _deviceCatalog

    private val _view = MutableStateFlow(SyncView())
    val view: StateFlow<SyncView> = _view

    /**
     * A missing key reads as 0 and a missing string as "". A missing unavailable-until time
     * therefore counts as available.
     */
    private fun long(k: String) = prefs.getLong(k, 0)
    /**
     * Missing or null values read as an empty string.
     */
    private fun str(k: String) = prefs.getString(k, "") ?: ""

    private fun rejectedMap(): MutableMap<String, Long> {
        // A blank or unparsable stored value gives an empty map instead of an error. optLong turns
        // non-numeric entries into 0.
        val obj = try { JSONObject(str(P_REJECTED).ifBlank { "{}" }) } catch (e: Throwable) { JSONObject() }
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
        val arr = try { JSONArray(str(P_REJECTED_TEXT).ifBlank { "[]" }) } catch (e: Throwable) { JSONArray() }
        return MutableList(arr.length()) { arr.optString(it) }
    }

    /**
     * Each count is wrapped in runCatching, so a failing store or repo shows 0 instead of stopping
     * the refresh. Availability compares the current time with the stored until-timestamps.
     */
    suspend fun refreshView(running: Boolean = false) {
        _view.value = SyncView(
            available = System.currentTimeMillis() >= long(P_UNAVAILABLE_UNTIL),
            lastSyncAt = long(P_LAST_SYNC),
            pending = runCatching { store.dirtyCount(prefs.getBoolean(P_FEAT_PRICE_LISTS, false)) }.getOrDefault(0),
            lastError = str(P_LAST_ERROR),
            rejected = rejectedTexts(),
            conflicts = prefs.getInt(P_CONFLICTS, 0),
            running = running,
            pendingDocs = runCatching { repo.dirtyDocCount() }.getOrDefault(0),
            docsAvailable = System.currentTimeMillis() >= long(P_DOCS_UNAVAILABLE_UNTIL),
            firstChoiceNeeded = prefs.getBoolean(P_FIRST_ASK, false)
        )
    }


    /*
     * Decides whether a sync pass is due by comparing the current time with per-key deadlines and
     * last-run times, and by asking the repo and store whether dirty data exists. The stock channel is
     * checked first and ignores the general pause. After that come the pause, the idle-pull interval,
     * pending documents and other dirty store data.
     */
    /**
     * Dice se c'è lavoro di sync in attesa. Ogni canale ha il proprio
     * backoff (stock / documenti); un errore nel controllo conta come "niente da fare".
     */
    suspend fun due(): Boolean {
        val now = System.currentTimeMillis()
        val docDue = if (now < long(P_DOCS_UNAVAILABLE_UNTIL)) false
            else runCatching { repo.dirtyDocCount() > 0 }.getOrDefault(false)
        val stockDue = when {
            now < long(P_STOCK_UNAVAILABLE_UNTIL) -> false
            // Pending stock ids or three idle minutes make stock due without querying the DAO. For
            // example, a last stock pass at 0 and now at 180,000 counts as due.
            StockPending.ids.value.isNotEmpty() || now - long(P_LAST_STOCK) >= PULL_EVERY_MS -> true
            else -> runCatching { repo.dao.pendingStockMoves(1).isNotEmpty() }.getOrDefault(false)
        }
        if (stockDue) return true
        // con il server in pausa contano solo i documenti in attesa
        if (now < long(P_UNAVAILABLE_UNTIL)) return docDue
        if (now - long(P_LAST_PULL) >= PULL_EVERY_MS) return true
        if (docDue) return true
        // Price lists are included in the dirty count only when their feature flag is on.
        return runCatching {
            val priceLists = prefs.getBoolean(P_FEAT_PRICE_LISTS, false)
            store.dirtyCount(priceLists) > 0
        }.getOrDefault(false)
    }

    /*
     * Runs one cloud sync cycle under a mutex: the POS exchange (first-sync check, push, pull), then
     * the document push, then the stock-move push and the stock pull. Each group is skipped during its
     * stored cooldown unless the run is manual. The first error wins, with POS errors taking
     * precedence. The outcome is written to shared preferences and the view is refreshed before and
     * after. An image download may follow, and the two NUL-prefixed sentinel outcomes are returned as
     * null.
     */
    /**
     * On success its text, or an empty string when null, is stored as last_error.
     * Cleared at the start of every pull.
     * Set when a page had records that failed to save, while the pull still reports no error; a
     * later failing page overwrites the message.
     */
    private var applyError: String? = null

    /**
     * Serializes sync calls, so a second caller waits instead of interleaving with the prefs
     * writes.
     * A kotlinx Mutex is not reentrant, so code running inside stockCall or restoring must not try
     * to take this lock again.
     */
    private val lock = Mutex()

    suspend fun sync(manual: Boolean = false): String? = lock.withLock {
        if (!cloud.canSync()) return@withLock "Cassa non attiva sul portale"
        refreshView(running = true)
        val now = System.currentTimeMillis()
        // A manual run ignores the cooldown (0 is always in the past); otherwise a stored time an
        // hour ahead keeps the POS steps off.
        val skipPosUntil = if (manual) 0L else long(P_UNAVAILABLE_UNTIL)
        val posUnavailable = now < skipPosUntil
        // ciclo POS realmente completato (push+pull senza scelta/fault)
        var posCompleted = false
        val outcome = try {
            // prima sessione: niente POS finché l'operatore non sceglie
            val posError = if (!posUnavailable) {
                // The elvis chain stops at the first non-null error, so pull runs only after a
                // clean first-sync check and push.
                firstSyncIfNeeded() ?: push() ?: pull()
            } else null
            // True only when the POS steps actually ran and all returned null; it later decides
            // the image download.
            posCompleted = !posUnavailable && posError == null
            val pushDocError = if (!manual && System.currentTimeMillis() < long(P_DOCS_UNAVAILABLE_UNTIL))
                null else pushDocs()
            // magazzino: invio dei movimenti, poi lettura delle giacenze
            val pushStockError = if (!manual && System.currentTimeMillis() < long(P_STOCK_UNAVAILABLE_UNTIL))
                // Both stock steps run even if the push fails; the push error is reported first.
                null else { val p = pushStockMoves(); val pl = pullStock(); p ?: pl }
            // esito = primo fallimento (il POS primeggia)
            posError ?: pushDocError ?: pushStockError
        } catch (e: Throwable) {
            // Any exception becomes the outcome text, or the class name when it has no message.
            e.message ?: e.javaClass.simpleName
        }

        prefs.edit().apply {
            when (outcome) {
                null -> {
                    putLong(P_LAST_SYNC, System.currentTimeMillis()); putString(P_LAST_ERROR, applyError.orEmpty())
                }
                UNAVAILABLE -> {
                    // 3600000 ms is one hour, so a sentinel at 10:00 skips automatic POS steps
                    // until 11:00.
                    putLong(P_UNAVAILABLE_UNTIL, System.currentTimeMillis() + RETRY_UNAVAILABLE_MS); putString(P_LAST_ERROR, "")
                }
                WAITING_CHOICE -> { /* resta in attesa: niente errore, niente cooldown */ putString(P_LAST_ERROR, "") }
                else -> putString(P_LAST_ERROR, outcome)
            }
        }.apply()
        // Called after the prefs are applied so the view reads the new last_sync and last_error.
        refreshView()
        // Immagini in background: dopo un ciclo POS completo o un esito senza errori.
        // NON legato all'esito docs/magazzino (un loro fault non deve saltare il download immagini).
        if (images != null && (posCompleted || outcome == null)) {
            // download solo se modulo Immagini attivo
            if (imagesFeature()) images.fetchInBackground()
        }
        // i fault tollerati non sono un "errore" da restituire
        if (outcome == UNAVAILABLE || outcome == WAITING_CHOICE) null else outcome
    }

    /** La visibilità personale è esposta dalla configurazione moduli. */
    private suspend fun visibilityFeature(): Boolean { readFeatures(); return prefs.getBoolean(P_FEAT_VISIBILITY, false) }


    /*
     * Keeps sync state with the portal in the engine's own SharedPreferences, so it survives
     * restarts. Feature flags come from the status endpoint and are cached with a timestamp for up to
     * an hour. firstSyncIfNeeded reads the portal's record count and lets Sync.firstSync choose to
     * upload, replace or merge. On a merge it keeps returning a sentinel until resolveFirstSync stores
     * the user's choice, which the next call then applies. Results are null on success, a NUL-prefixed
     * sentinel, or readable error text.
     */
    private suspend fun readFeatures() {
        val now = System.currentTimeMillis()
        // Le feature vengono rilette dal portale al massimo una volta all'ora.
        val ageOk = long(P_FEATURES_AT) > 0 && now - long(P_FEATURES_AT) < FEATURES_EVERY_MS &&
                prefs.contains(P_FEAT_PRICE_LISTS)
        if (ageOk) return
        // Network errors and non-200 replies keep the stored flags, so getters fall back to cached
        // values or false.
        val r = runCatching { cloud.api("GET", "/device/sync/status") }.getOrNull() ?: return
        val b = r.body
        if (r.code == 200 && b != null) {
            val arr = b.optJSONArray("features")
            // A missing "features" array yields an empty set, turning every flag off.
            val f = (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }.toSet()
            prefs.edit()
                .putBoolean(P_FEAT_VISIBILITY, f.contains("visibility"))
                .putBoolean(P_FEAT_IMAGES, f.contains("images"))
                .putBoolean(P_FEAT_UPSELLING, f.contains("upselling"))
                .putBoolean(P_FEAT_DEVICE_CATALOG, f.contains("deviceCatalog"))
                .putBoolean(P_FEAT_PRICE_LISTS, f.contains("priceLists"))
                .putLong(P_FEATURES_AT, now)
                .apply()
            _deviceCatalog.value = f.contains("deviceCatalog")
        }
    }

    /**
     * Each getter refreshes the cache first, so the flag it reads is at most an hour old.
     */
    private suspend fun upsellingFeature(): Boolean { readFeatures(); return prefs.getBoolean(P_FEAT_UPSELLING, false) }

    private suspend fun deviceCatalogFeature(): Boolean { readFeatures(); return prefs.getBoolean(P_FEAT_DEVICE_CATALOG, false) }
    private suspend fun imagesFeature(): Boolean { readFeatures(); return prefs.getBoolean(P_FEAT_IMAGES, false) }

    /** Primo collegamento su questo dispositivo: carica tutto, sostituisce il locale o chiede all'utente. */
    private suspend fun firstSyncIfNeeded(): String? {
        // Once first_done is set, this method no longer queries the portal.
        if (prefs.getBoolean(P_FIRST_DONE, false)) return null
        val r = cloud.api("GET", "/device/sync/status")
        // 404 means the portal offers no sync, reported with the UNAVAILABLE sentinel.
        if (r.code == 404) return UNAVAILABLE
        if (r.code != 200 || r.body == null) {
            return r.error.ifBlank { "Sincronizzazione: stato non disponibile (errore ${r.code})" }
        }
        val records = r.body.optInt("records", 0)
        when (Sync.firstSync(records, store.hasDocuments())) {
            Sync.FirstSync.UPLOAD_ALL -> store.markAllDirty()
            Sync.FirstSync.REPLACE_LOCAL -> replaceLocal()
            Sync.FirstSync.MERGE -> when (str(P_FIRST_CHOICE)) {
                CHOICE_PORTAL -> replaceLocal()
                CHOICE_MERGE -> store.markAllDirty()
                else -> {
                    // Catalogo locale + catalogo portale: l'utente sceglie.
                    prefs.edit().putBoolean(P_FIRST_ASK, true).apply()
                    // first_done stays unset, so every later call repeats the status request until
                    // a choice exists.
                    return WAITING_CHOICE
                }
            }
        }
        // Runs only after a branch completed; resetting cursor to 0 restarts incremental sync from
        // the beginning.
        prefs.edit().putBoolean(P_FIRST_DONE, true).putBoolean(P_FIRST_ASK, false).remove(P_FIRST_CHOICE).putLong(P_CURSOR, 0).apply()
        return null
    }

    val waitingFirstSyncChoice: Boolean get() = prefs.getBoolean(P_FIRST_ASK, false)

    /** L'utente sceglie: "portal" (importa portale, sovrascrive locale) o
     *  "merge" (esporta locale sopra il portale). */
    fun resolveFirstSync(choice: String) {
        // Only stores the choice; the next firstSyncIfNeeded applies it, and any value other than
        // "portal" or "merge" asks again.
        prefs.edit().putString(P_FIRST_CHOICE, choice).putBoolean(P_FIRST_ASK, false).apply()
    }

    private fun key(r: OutgoingRecord) = "${r.entity}:${r.id}"

    /** Etichetta leggibile di un record in coda. */
    private fun describe(r: OutgoingRecord): String {
        // Unknown entities show their raw entity name.
        val tipo = when (r.entity) {
            "products" -> "Prodotto"; "categories" -> "Categoria"; "variants" -> "Variante"
            "fiscal_depts" -> "Reparto"; "vat_rates" -> "Aliquota IVA"; "centers" -> "Centro di produzione"
            "rooms" -> "Sala"; "tables" -> "Tavolo"; "customers" -> "Cliente"; "settings" -> "Impostazione"
            else -> r.entity
        }
        val nome = r.data.optString("name").ifBlank { r.data.optString("description") }
        // E.g. a product with blank name and description "Acqua" gives "Prodotto · Acqua"; if both
        // are blank the id is shown.
        return "$tipo · ${nome.ifBlank { r.id }}"
    }


    /*
     * Pushes locally changed records to the cloud portal in batches and records what the server did
     * with each one. push loops for up to 20 rounds: it asks SyncStore for dirty records, skips those
     * already rejected at the same updatedAt, posts them, and matches each result to its record by
     * position and id. Saved, merged and rejected records update the store, and rejection state and
     * the conflict counter are kept in SharedPreferences between calls.
     */

    /**
     * Returns null when nothing is left to send or after 20 rounds, and an error message
     * otherwise; a 404 yields a marker string that starts with a NUL character.
     */
    private suspend fun push(): String? {
        val rejectedAt = rejectedMap()
        val rejectedLog = rejectedTexts().toMutableList()
        var conflicts = prefs.getInt(P_CONFLICTS, 0)
        val visibilityFeature = visibilityFeature()
        val upsellingFeature = upsellingFeature()
        val deviceCatalogFeature = deviceCatalogFeature()
        val priceListsFeature = prefs.getBoolean(P_FEAT_PRICE_LISTS, false)
        // Dimensione del lotto: ridotta quando il portale risponde 413.
        var batchSize = 200
        // Each 413 also uses up one of the 20 rounds, so shrinking the batch shortens the rest of
        // the loop.
        repeat(MAX_PUSH_ROUNDS) {
            // Chiediamo un po' piu' del lotto pieno - anche degli scartati da saltare -
            // per riempirlo per davvero.
            val candidates = store.dirty(batchSize * 3, visibilityFeature, upsellingFeature,
                deviceCatalogFeature, priceListsFeature)
                .filter { rejectedAt[key(it)] != it.updatedAt } // stesso dato appena scartato: salta
                .take(batchSize)
            if (candidates.isEmpty()) return null  // niente da inviare -> coda vuota

            val changes = JSONArray()
            candidates.forEach { changes.put(it.toJson()) }
            val resp = cloud.api("POST", "/device/sync/push", JSONObject().put("changes", changes))
            if (resp.code == 404) return UNAVAILABLE
            // Corpo troppo grande: riduci il lotto e riprova.
            if (resp.code == 413) {
                if (batchSize <= MIN_PUSH_BATCH) return "Un record e' troppo grande per il portale"
                // Starting from 200, successive 413s give 50, then 12, then max(5, 3) = 5; a
                // fourth 413 at 5 ends the push with the size error.
                batchSize = max(MIN_PUSH_BATCH, batchSize / 4)   // diviso 4: pochi tentativi anche da 200
                return@repeat                       // niente cursore: riprova piu' piccolo
            }
            val body = resp.body
            if (resp.code != 200 || body == null) return resp.error.ifBlank { "Invio delle modifiche non riuscito (errore ${resp.code})" } // stop

            val results = body.optJSONArray("results") ?: JSONArray()
            // Results are matched to candidates by index, and min stops at the shorter list, so
            // extra results or records without a result are left alone.
            for (i in 0 until min(results.length(), candidates.size)) {
                val res = results.getJSONObject(i)
                val record = candidates[i]
                // Verifica incrociata: la risposta va collegata all'id che abbiamo inviato.
                // Se non combacia non applichiamo nulla.
                if (res.optString("id") != record.id) continue
                val status = res.optString("status")
                when {
                    Sync.isSaved(status) -> {
                        // Gia' fuso dal server: va marcato come fuso, non come salvato.
                        if (res.optBoolean("merged", false)) store.markMerged(record)
                        else store.markSaved(record, res.optLong("version"))
                        rejectedAt.remove(key(record))
                        if (res.optBoolean("conflict", false)) conflicts++
                    }
                    status == "rejected" -> {
                        // Smetti di riprovarlo finche' non cambia, tienilo da parte per il diagnostico.
                        if (Sync.discardOnReject(res.optString("code"))) {
                            // Scartato: azzera il cursore.
                            store.discard(record)
                            prefs.edit().putLong(P_CURSOR, 0L).apply()
                        }
                        // A record rejected at this updatedAt is filtered out of later rounds;
                        // once it is edited and its updatedAt changes, it is sent again.
                        rejectedAt[key(record)] = record.updatedAt
                        // Drops any older entry for this record, so the log keeps one reason per
                        // record.
                        rejectedLog.removeAll { it.startsWith("${describe(record)}: ") }
                        rejectedLog.add("${describe(record)}: ${res.optString("error").ifBlank { res.optString("code") }}")
                    }
                    // Altri stati: il record resta in coda per il giro dopo.
                }
            }
            // Saved after every round so that state from earlier batches is kept even when a later
            // round returns early with an error.
            saveRejected(rejectedAt, rejectedLog)
            prefs.edit().putInt(P_CONFLICTS, conflicts).apply()
        }
        // Records may still be dirty here; they go out on the next call.
        return null
    }

    /*
     * Synchronizes the device with the portal: pushDocs sends dirty documents in batches and marks
     * accepted ones sent, while pull fetches the portal's changes through pullFrom using cursors kept
     * in preferences. Both return an error message for the user, or null on success. Rejected
     * documents are remembered by "entity:id" together with the updatedAt value that was rejected. The
     * same preferences also hold the pull schema level and the time until which documents are paused.
     */
    /** Pushes the dirty documents to the portal in batches. Returns an error message, or null. */
    private suspend fun pushDocs(): String? {
        // records the portal rejected are not resent unchanged; once edited (other updatedAt) they are retried.
        val rejected = rejectedMap()
        val rejectedTexts = rejectedTexts().toMutableList()
        var batchSize = DOCS_BATCH
        // Bounds the total number of requests per call, including the retries after a 413, so a
        // persistent failure cannot loop forever.
        val maxIter = MAX_DOC_ROUNDS

        fun keep(doc: Repo.OutgoingDoc): Boolean {
            val seenAt = rejected["${doc.entity}:${doc.id}"] ?: return true
            return doc.updatedAt != seenAt
        }

        var i = 0
        while (i < maxIter) {
            // Fetches three times the batch size so that skipped rejected records still leave a
            // full batch; with a batch of 100, 300 candidates are read.
            val candidates = repo.dirtyDocs(batchSize * 3).filter(::keep)
            val batch = candidates.take(batchSize)
            // An empty batch means nothing is left to send, which counts as success.
            if (batch.isEmpty()) return null

            val body = JSONObject().put("documents", JSONArray().also { a -> batch.forEach { a.put(it.json) } })
            val r = cloud.api("POST", "/device/docs/push", body)
            if (r.code == 404) {
                // the portal has no documents endpoint: pause the documents for an hour
                prefs.edit().putLong(P_DOCS_UNAVAILABLE_UNTIL,
                    System.currentTimeMillis() + RETRY_UNAVAILABLE_MS).apply()
                return null
            } else if (r.code == 413) {
                // batch too large: shrink it to a quarter and retry the same records
                if (batchSize <= MIN_PUSH_BATCH) return "Un documento e' troppo grande per il portale"
                // The batch shrinks 100 → 25 → 6 → 5; a further 413 at 5 returns the error above.
                batchSize = maxOf(MIN_PUSH_BATCH, batchSize / 4)
                i++
                continue
            } else if (r.body != null && r.code == 200) {
                prefs.edit().putLong(P_DOCS_UNAVAILABLE_UNTIL, 0L).apply()
                val results = r.body.optJSONArray("results") ?: JSONArray()
                // Results are paired with the batch by position, and minOf stops at the shorter
                // list if the portal returns fewer entries.
                for (j in 0 until minOf(results.length(), batch.size)) {
                    val res = results.getJSONObject(j)
                    val doc = batch[j]
                    // only act if the result matches the record
                    if (res.optString("id") != doc.id) continue
                    when (res.optString("status")) {
                        "saved", "unchanged" -> {
                            repo.docSent(doc)
                            rejected.remove("${doc.entity}:${doc.id}")
                            // a sent receipt queues a stock refresh for that sale
                            if (doc.entity == "receipts") StockPending.add(doc.id)
                        }
                        "rejected" -> {
                            // one text per document: the latest error replaces the previous one
                            rejected["${doc.entity}:${doc.id}"] = doc.updatedAt
                            val tag = if (doc.entity == "receipts") "Scontrino n. " else "Fattura "
                            // A missing data object or number leaves an empty number in the label.
                            val num = doc.json.optJSONObject("data")?.optString("number") ?: ""
                            val key = "$tag$num"
                            rejectedTexts.removeAll { it.startsWith("$key:") }
                            rejectedTexts.add("$key: ${res.optString("error").ifBlank { res.optString("code") }}")
                        }
                        // any other status: left for the next round (nothing confirmed)
                    }
                }
                // Saved after every batch, so rejections persist even if a later request fails.
                saveRejected(rejected, rejectedTexts)
            } else {
                // report the cause given by the portal, falling back to the status code
                return r.error.ifBlank { "Invio dei documenti non riuscito (errore ${r.code})" }
            }
            i++
        }
        return null
    }

    /** Pulls the portal's changes. Returns an error message, or null. */
    private suspend fun pull(): String? {
        applyError = null
        // older pull schema: a one-time full re-pull from its own cursor before the normal pull
        if (prefs.getInt(P_PULL_SCHEMA, 0) < 27) {
            // A zero cursor means nothing was ever pulled, so there is nothing to re-pull and the
            // schema is simply marked current.
            if (long(P_CURSOR) == 0L) {
                prefs.edit().putInt(P_PULL_SCHEMA, 27).remove(P_REFRESH_CURSOR).apply()
            } else {
                val (error, done) = pullFrom(P_REFRESH_CURSOR, true)
                if (error != null) return error
                // An unfinished re-pull returns success and resumes from refresh_cursor on the
                // next call; the normal pull waits until then.
                if (!done) return null
                prefs.edit().putInt(P_PULL_SCHEMA, 27).remove(P_REFRESH_CURSOR).apply()
                store.sendFormerDeviceSettings(Sync.FORMER_DEVICE_SETTINGS)
            }
        }
        // Only the error part of the result is returned.
        return pullFrom(P_CURSOR, false).first
    }


    /*
     * Pulls server changes page by page from a cursor stored in SharedPreferences under the caller's
     * key, hands each page to SyncStore.apply and saves the cursor after every page; rooms changed
     * across pages are regenerated once at the end, but not when an error return aborts the loop.
     */

    // Restituisce (errore, completo): errore null se il pull e' andato a buon fine,
    // completo true solo se il server non ha altre modifiche in coda.
    private suspend fun pullFrom(key: String, refresh: Boolean): Pair<String?, Boolean> {
        var since = long(key)
        // Holds each room once, in first-seen order, so a room touched on several pages gets one
        // regeneration.
        val touched = LinkedHashSet<String>()
        // Fino a 50 pagine da 500 modifiche per ciclo.
        repeat(MAX_PULL_ROUNDS) {
            val resp = cloud.api("GET", "/device/sync/pull?since=$since&limit=500")
            // 404 = endpoint non disponibile: interrompi il ciclo.
            if (resp.code == 404) return UNAVAILABLE to false
            val body = resp.body
            if (resp.code != 200 || body == null) {
                return resp.error.ifBlank { "Ricezione delle modifiche non riuscita (errore ${resp.code})" } to false
            }
            val changes = body.optJSONArray("changes") ?: JSONArray()
            val arr = (0 until changes.length()).map { changes.getJSONObject(it) }
            if (arr.isNotEmpty()) {
                val r = store.apply(arr, refresh)
                if (r.firstError != null) applyError = "${r.failed} record ricevuti non salvati (${r.firstError})"
                // effetti locali (rigenerare i tavoli) rimandati alla fine del ciclo
                touched.addAll(r.changedRooms)
                // The cursor never moves backwards: with since 120 and page versions 121..130 it
                // becomes 130.
                since = maxOf(since, arr.maxOf { it.optLong("version", 0L) })
            } else {
                // niente di nuovo: allinea comunque il cursore alla versione del server
                since = maxOf(since, body.optLong("serverVersion", since))
            }
            // Saving per page means an error return on a later page keeps the progress already
            // applied.
            prefs.edit().putLong(key, since).putLong(P_LAST_PULL, System.currentTimeMillis()).apply()
            if (!body.optBoolean("more", false)) {
                for (room in touched) repo.regenerateTables(room)
                return null to true
            }
        }
        // limite di 50 pagine raggiunto con altri dati in coda: rigenera i tavoli
        // ma non dichiarare completo (cursore gia' salvato)
        for (room in touched) repo.regenerateTables(room)
        return null to false
    }


    /*
     * Keeps the local stock table in step with the platform: it pulls stock rows page by page from a
     * stored version cursor and pushes queued stock movements in batches. Both methods return null
     * when they finish or when there is nothing to do for now, and a readable message on error. They
     * share state through preference keys: the cursor, the stock_full flag, the retry time and the
     * last-sync time. Sent movements leave the queue only at the end of a pull.
     */
    /**
     * Sincronizzazione del magazzino con la piattaforma.
     *
     *  PULL:  GET  /device/stock?since=V                 -> giacenze, SOLO se la piattaforma
     *                                                       abilita la sync magazzino
     *  PUSH:  POST /device/stock/movements { movements: [...] }  -> carichi/scarichi
     *
     * Il cursore di versione sopravvive al riavvio del processo perche' persistito.
     */
    /**
     * Scarica le giacenze dalla piattaforma, SOLO se la sync e' abilitata. Se l'endpoint non esiste
     * (404) si passa a "disabilitata", si ripulisce tutto e si riprova dopo un'ora; se la sync e'
     * disattivata si ripulisce tutto.
     *
     * Si drena in un numero limitato di pagine per evitare che una singola sync giri troppo a lungo;
     * il resto va al ciclo successivo. Ritorna un eventuale errore leggibile da mostrare
     * all'amministratore.
     */
    private suspend fun pullStock(): String? {
        // Id in attesa all'avvio: si liberano a fine sync.
        val stockPending = StockPending.ids.value
        // Passed to deleteSentStockMoves as the cutoff, so only movements sent before this pull
        // began are purged.
        val syncStartedAt = System.currentTimeMillis()   // soglia per eliminare i movimenti gia' inviati
        var since = long(P_STOCK_CURSOR)
        // At most 50 pages of up to 500 rows, so up to 25,000 rows per call.
        var pagesLeft = 50
        while (pagesLeft-- > 0) {
            val r = cloud.api("GET", "/device/stock?since=$since&limit=500")
            val b = r.body
            // The cursor and stock_full are reset too, so the next successful pull starts from
            // version 0 and its first page replaces the table.
            if (r.code == 404) {
                // Endpoint assente: si disabilita, si ripulisce tutto e si riprova dopo un'ora.
                repo.clearStock(); StockPending.clear(stockPending)
                setStockEnabled(false)
                prefs.edit().putLong(P_STOCK_UNAVAILABLE_UNTIL, System.currentTimeMillis() + RETRY_UNAVAILABLE_MS)
                    .putLong(P_STOCK_CURSOR, 0).putBoolean(P_STOCK_FULL, false).apply()
                return null
            }
            // The cursor and stock_full are left untouched, so the next cycle resumes after the
            // last page that was committed.
            if (r.code != 200 || b == null) {
                // Errore: NON ripulire nulla.
                return r.error.ifBlank { "Lettura delle giacenze non riuscita (errore ${r.code})" }
            }
            // A body without "enabled" counts as disabled.
            if (!b.optBoolean("enabled", false)) {   // sync disattivata lato piattaforma
                repo.clearStock(); StockPending.clear(stockPending)
                repo.dao.deleteSentStockMoves(syncStartedAt)
                setStockEnabled(false)
                prefs.edit().putLong(P_STOCK_CURSOR, 0).putBoolean(P_STOCK_FULL, false)
                     .putLong(P_LAST_STOCK, System.currentTimeMillis())
                     .putLong(P_STOCK_UNAVAILABLE_UNTIL, 0).apply()
                return null
            }

            val arr = b.optJSONArray("items") ?: JSONArray()
            val rows = (0 until arr.length()).map { arr.getJSONObject(it) }
            // La PRIMA pagina di una full resync sostituisce la tabella; le successive accodano.
            val replace = !prefs.getBoolean(P_STOCK_FULL, false)
            repo.applyStock(rows, replace)
            // The cursor never moves back. For example, with since 10 and row versions 12, 15 and
            // 9 it becomes 15; an empty page with stockVersion 5 keeps it at 10.
            since = maxOf(if (rows.isEmpty()) b.optLong("stockVersion", since)
                          else rows.maxOf { it.optLong("version", 0) }, since)
            // Committed after every page, so progress survives a failure on a later page.
            prefs.edit().putLong(P_STOCK_CURSOR, since).putBoolean(P_STOCK_FULL, true)
                 // sync attiva: azzera un'eventuale data di retry
                 .putLong(P_STOCK_UNAVAILABLE_UNTIL, 0).apply()
            if (!b.optBoolean("more", false)) {
                // Ultima pagina: i movimenti gia' inviati prima dell'avvio escono dalla coda.
                StockPending.clear(stockPending)
                repo.dao.deleteSentStockMoves(syncStartedAt)
                setStockEnabled(true)
                prefs.edit().putLong(P_LAST_STOCK, System.currentTimeMillis()).apply()
                return null
            }
        }
        // The cursor and stock_full stay set, so the next cycle appends from here; last_stock is
        // not updated.
        return null   // pagine massime raggiunte in questo ciclo: il resto al prossimo
    }

    // ---- push movimenti di magazzino (carico / scarico) -----------------------------------

    /** Invia i movimenti pendenti a blocchi di 100, al massimo 30 blocchi per ciclo. */
    private suspend fun pushStockMoves(): String? {
        // Up to 30 × 100 = 3,000 movements per call.
        var batches = 30
        while (batches-- > 0) {
            val pending = repo.dao.pendingStockMoves(STOCK_MOVES_BATCH)
            if (pending.isEmpty()) return null
            val arr = JSONArray()
            pending.forEach { m ->
                arr.put(JSONObject().put("externalId", m.externalId)
                    .put("productId", m.productId).put("reason", m.reason)
                    .put("qty", m.qty).put("subReason", m.subReason)
                    .put("note", m.note).put("dateTime", m.dateTime))
            }
            // The array keeps the order of pending, so the index in a 400 reply points into
            // pending.
            val r = cloud.api("POST", "/device/stock/movements", JSONObject().put("movements", arr))
            // 404/403: tieni in coda, riproverai poi.
            if (r.code == 404 || r.code == 403) return null
            val b = r.body
            // Riga che la piattaforma ha rifiutato: quella riga va FUORI dalla coda con il motivo,
            // il resto della coda riparte.
            if (r.code == 400 && b != null && b.has("index")) {
                val idx = b.optInt("index", -1)
                // For example, index 3 selects pending[3]; -1 (field not a number) or a value past
                // the batch size falls through to the error.
                if (idx in pending.indices) {
                    val bad = pending[idx]
                    // Falls back to the "code" field when "error" is blank.
                    val reason = b.optString("error").ifBlank { b.optString("code") }
                    repo.dao.stockMoveRejected(bad.externalId, reason)
                    // The retry still uses one batch from the budget, because the counter was
                    // already decremented.
                    continue   // niente back-off: il resto della coda puo' passare subito
                }
                return r.error   // indice fuori range: non liberare nulla a caso
            }
            if (r.code != 200 || b == null) {
                return r.error.ifBlank { "Invio dei movimenti di magazzino non riuscito (errore ${r.code})" }
            }
            // The whole batch is marked sent with a single timestamp, and only after a 200 with a
            // body.
            repo.dao.stockMovesSent(pending.map { it.externalId }, System.currentTimeMillis())
        }
        // Anything still pending stays queued.
        return null   // batch massimi raggiunti in questo ciclo: il resto al prossimo tick
    }


    /*
     * Runs the device's stock calls against the cloud portal and keeps the sync bookkeeping in the
     * engine's own preferences. Every stock call and every restore runs under one shared Mutex, so they
     * run one at a time with whatever else holds that lock. Stock calls return a pair that carries
     * either a result or an Italian error message for the user. The stock-enabled flag is stored in
     * preferences and mirrored in a StateFlow that the UI can observe.
     */

    // ---- Magazzino ----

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
        prefs.edit().putString(P_FIRST_CHOICE, if (portal) CHOICE_PORTAL else CHOICE_MERGE).apply()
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
        // P_FIRST_DONE set to true and the cursor set to 0.
        prefs.edit().clear().putBoolean(P_FIRST_DONE, true).putLong(P_CURSOR, 0).apply()
        result
    }

}
