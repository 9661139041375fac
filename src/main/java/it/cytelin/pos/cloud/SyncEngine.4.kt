/*
 * Keeps sync state with the portal in the private "cloud" SharedPreferences, so it survives
 * restarts. Feature flags come from the status endpoint and are cached with a timestamp for up to
 * an hour. firstSyncIfNeeded reads the portal's record count and lets Sync.firstSync choose to
 * upload, replace or merge. On a merge it keeps returning a sentinel until resolveFirstSync stores
 * the user's choice, which the next call then applies. Results are null on success, a NUL-prefixed
 * sentinel, or readable error text.
 */
package it.cytelin.pos.cloud

import android.content.Context
import android.content.SharedPreferences
import it.cytelin.pos.core.Sync
import it.cytelin.pos.data.OutgoingRecord
import it.cytelin.pos.data.SyncStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Sincronizzazione dei dati locali con il portale.
 */
class SyncEngine(
    context: Context,
    private val cloud: CloudManager,
    private val store: SyncStore
) {
    private val prefs: SharedPreferences = context.getSharedPreferences("cloud", Context.MODE_PRIVATE)

    /**
     * Starts false and changes only after a successful fetch in readFeatures; a fresh cache
     * returns early without touching it.
     */
    private val _deviceCatalog = MutableStateFlow(false)
    val deviceCatalog: StateFlow<Boolean> = _deviceCatalog

    private suspend fun readFeatures() {
        val now = System.currentTimeMillis()
        // Le feature vengono rilette dal portale al massimo una volta all'ora.
        val ageOk = long("features_at") > 0 && now - long("features_at") < 60 * 60_000L &&
                prefs.contains("feature_price_lists")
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
                .putBoolean("feature_visibility", f.contains("visibility"))
                .putBoolean("feature_images", f.contains("images"))
                .putBoolean("feature_upselling", f.contains("upselling"))
                .putBoolean("feature_device_catalog", f.contains("deviceCatalog"))
                .putBoolean("feature_price_lists", f.contains("priceLists"))
                .putLong("features_at", now)
                .apply()
            _deviceCatalog.value = f.contains("deviceCatalog")
        }
    }

    /**
     * Each getter refreshes the cache first, so the flag it reads is at most an hour old.
     */
    private suspend fun upsellingFeature(): Boolean { readFeatures(); return prefs.getBoolean("feature_upselling", false) }

    private suspend fun deviceCatalogFeature(): Boolean { readFeatures(); return prefs.getBoolean("feature_device_catalog", false) }
    private suspend fun imagesFeature(): Boolean { readFeatures(); return prefs.getBoolean("feature_images", false) }

    /** Primo collegamento su questo dispositivo: carica tutto, sostituisce il locale o chiede all'utente. */
    private suspend fun firstSyncIfNeeded(): String? {
        // Once first_done is set, this method no longer queries the portal.
        if (prefs.getBoolean("first_done", false)) return null
        val r = cloud.api("GET", "/device/sync/status")
        // 404 means the portal offers no sync, reported with the NOT_AVAILABLE sentinel.
        if (r.code == 404) return NOT_AVAILABLE
        if (r.code != 200 || r.body == null) {
            return r.error.ifBlank { "Sincronizzazione: stato non disponibile (errore ${r.code})" }
        }
        val records = r.body.optInt("records", 0)
        when (Sync.firstSync(records, store.hasDocuments())) {
            Sync.FirstSync.UPLOAD_ALL -> store.markAllDirty()
            Sync.FirstSync.REPLACE_LOCAL -> replaceLocal()
            Sync.FirstSync.MERGE -> when (str("first_choice")) {
                "portal" -> replaceLocal()
                "merge" -> store.markAllDirty()
                else -> {
                    // Catalogo locale + catalogo portale: l'utente sceglie.
                    prefs.edit().putBoolean("first_ask", true).apply()
                    // first_done stays unset, so every later call repeats the status request until
                    // a choice exists.
                    return "$WAITING_CHOICE"
                }
            }
        }
        // Runs only after a branch completed; resetting cursor to 0 restarts incremental sync from
        // the beginning.
        prefs.edit().putBoolean("first_done", true).putBoolean("first_ask", false).remove("first_choice").putLong("cursor", 0).apply()
        return null
    }

    /**
     * Both sentinels begin with a NUL character, which lets callers tell them apart from error
     * text.
     */
    private companion object {
        /** Stato: sincronizzazione non disponibile sul portale. */
        const val NOT_AVAILABLE = "\u0000non-disponibile"

        /** Sentinella: sincronizzazione in attesa della scelta importa/sovrascrivi. */
        const val WAITING_CHOICE = "\u0000attesa-scelta"
    }

    val waitingFirstSyncChoice: Boolean get() = prefs.getBoolean("first_ask", false)

    /** L'utente sceglie: "portal" (importa portale, sovrascrive locale) o
     *  "merge" (esporta locale sopra il portale). */
    fun resolveFirstSync(choice: String) {
        // Only stores the choice; the next firstSyncIfNeeded applies it, and any value other than
        // "portal" or "merge" asks again.
        prefs.edit().putString("first_choice", choice).putBoolean("first_ask", false).apply()
    }

    private fun key(r: OutgoingRecord) = "${r.entity}:${r.id}"
    private fun long(k: String) = prefs.getLong(k, 0)
    /**
     * Missing or null values read as an empty string.
     */
    private fun str(k: String) = prefs.getString(k, "") ?: ""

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

}
