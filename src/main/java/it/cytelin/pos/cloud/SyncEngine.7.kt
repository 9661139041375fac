/*
 * Pulls server changes page by page from a cursor stored in SharedPreferences under the caller's
 * key, hands each page to SyncStore.apply and saves the cursor after every page; rooms changed
 * across pages are regenerated once at the end, but not when an error return aborts the loop.
 */
package it.cytelin.pos.cloud

import android.content.SharedPreferences
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.SyncStore
import org.json.JSONArray

class SyncEngine(
    private val cloud: CloudManager,
    private val repo: Repo,
    private val store: SyncStore,
    private val prefs: SharedPreferences,
) {

    /**
     * Set when a page had records that failed to save, while the pull still reports no error; a
     * later failing page overwrites the message.
     */
    private var applyError: String? = null

    // Restituisce (errore, completo): errore null se il pull e' andato a buon fine,
    // completo true solo se il server non ha altre modifiche in coda.
    private suspend fun pullFrom(key: String, refresh: Boolean): Pair<String?, Boolean> {
        var since = long_(key)
        // Holds each room once, in first-seen order, so a room touched on several pages gets one
        // regeneration.
        val touched = LinkedHashSet<String>()
        // Fino a 50 pagine da 500 modifiche per ciclo.
        repeat(50) {
            val resp = cloud.api("GET", "/device/sync/pull?since=$since&limit=500")
            // 404 = endpoint non disponibile: interrompi il ciclo.
            if (resp.code == 404) return "\u0000non-disponibile" to false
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
            prefs.edit().putLong(key, since).putLong("last_pull", System.currentTimeMillis()).apply()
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

}
