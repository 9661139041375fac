/*
 * Decides whether a sync pass is due by comparing the current time with per-key deadlines and
 * last-run times, and by asking the repo and store whether dirty data exists. The stock channel is
 * checked first and ignores the general pause. After that come the pause, the idle-pull interval,
 * pending documents and other dirty store data.
 */
package it.cytelin.pos.cloud

import android.content.SharedPreferences
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.StockPending
import it.cytelin.pos.data.SyncStore

class SyncEngine(
    private val repo: Repo,
    private val store: SyncStore,
    private val prefs: SharedPreferences,
) {
    private companion object {
        /**
         * Three minutes (180,000 ms); used for both the idle pull and the idle stock pass.
         */
        const val IDLE_PULL_MS = 3 * 60_000L
        const val KEY_LAST_PULL = "last_pull"
        const val KEY_UNAVAILABLE_UNTIL = "unavailable_until"
        const val KEY_DOCS_UNAVAILABLE_UNTIL = "docs_unavailable_until"
        const val KEY_STOCK_UNAVAILABLE_UNTIL = "stock_unavailable_until"
    }

    /**
     * Dice se c'è lavoro di sync in attesa. Ogni canale ha il proprio
     * backoff (stock / documenti); un errore nel controllo conta come "niente da fare".
     */
    suspend fun due(): Boolean {
        val now = System.currentTimeMillis()
        val docDue = if (now < long(KEY_DOCS_UNAVAILABLE_UNTIL)) false
            else runCatching { repo.dirtyDocCount() > 0 }.getOrDefault(false)
        val stockDue = when {
            now < long(KEY_STOCK_UNAVAILABLE_UNTIL) -> false
            // Pending stock ids or three idle minutes make stock due without querying the DAO. For
            // example, a last stock pass at 0 and now at 180,000 counts as due.
            StockPending.ids.value.isNotEmpty() || now - long("last_stock") >= IDLE_PULL_MS -> true
            else -> runCatching { repo.dao.pendingStockMoves(1).isNotEmpty() }.getOrDefault(false)
        }
        if (stockDue) return true
        // con il server in pausa contano solo i documenti in attesa
        if (now < long(KEY_UNAVAILABLE_UNTIL)) return docDue
        if (now - long(KEY_LAST_PULL) >= IDLE_PULL_MS) return true
        if (docDue) return true
        // Price lists are included in the dirty count only when their feature flag is on.
        return runCatching {
            val priceLists = prefs.getBoolean("feature_price_lists", false)
            store.dirtyCount(priceLists) > 0
        }.getOrDefault(false)
    }
}
