/*
 * Keeps the local stock table in step with the platform: it pulls stock rows page by page from a
 * stored version cursor and pushes queued stock movements in batches. Both methods return null
 * when they finish or when there is nothing to do for now, and a readable message on error. They
 * share state through preference keys: the cursor, the stock_full flag, the retry time and the
 * last-sync time. Sent movements leave the queue only at the end of a pull.
 */
package it.cytelin.pos.cloud

import android.content.SharedPreferences
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.StockPending
import org.json.JSONArray
import org.json.JSONObject

/**
 * Sincronizzazione del magazzino con la piattaforma.
 *
 *  PULL:  GET  /device/stock?since=V                 -> giacenze, SOLO se la piattaforma
 *                                                       abilita la sync magazzino
 *  PUSH:  POST /device/stock/movements { movements: [...] }  -> carichi/scarichi
 *
 * Il cursore di versione sopravvive al riavvio del processo perche' persistito.
 */
class SyncEngine(
    private val cloud: CloudManager,
    private val repo: Repo,
    private val prefs: SharedPreferences
) {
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
        var since = long("stock_cursor")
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
                prefs.edit().putLong("stock_unavailable_until", System.currentTimeMillis() + 3600000L)
                    .putLong("stock_cursor", 0).putBoolean("stock_full", false).apply()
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
                prefs.edit().putLong("stock_cursor", 0).putBoolean("stock_full", false)
                     .putLong("last_stock", System.currentTimeMillis())
                     .putLong("stock_unavailable_until", 0).apply()
                return null
            }

            val arr = b.optJSONArray("items") ?: JSONArray()
            val rows = (0 until arr.length()).map { arr.getJSONObject(it) }
            // La PRIMA pagina di una full resync sostituisce la tabella; le successive accodano.
            val replace = !prefs.getBoolean("stock_full", false)
            repo.applyStock(rows, replace)
            // The cursor never moves back. For example, with since 10 and row versions 12, 15 and
            // 9 it becomes 15; an empty page with stockVersion 5 keeps it at 10.
            since = maxOf(if (rows.isEmpty()) b.optLong("stockVersion", since)
                          else rows.maxOf { it.optLong("version", 0) }, since)
            // Committed after every page, so progress survives a failure on a later page.
            prefs.edit().putLong("stock_cursor", since).putBoolean("stock_full", true)
                 // sync attiva: azzera un'eventuale data di retry
                 .putLong("stock_unavailable_until", 0).apply()
            if (!b.optBoolean("more", false)) {
                // Ultima pagina: i movimenti gia' inviati prima dell'avvio escono dalla coda.
                StockPending.clear(stockPending)
                repo.dao.deleteSentStockMoves(syncStartedAt)
                setStockEnabled(true)
                prefs.edit().putLong("last_stock", System.currentTimeMillis()).apply()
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
            val pending = repo.dao.pendingStockMoves(100)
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

}
