/*
 * Pushes locally changed records to the cloud portal in batches and records what the server did
 * with each one. push loops for up to 20 rounds: it asks SyncStore for dirty records, skips those
 * already rejected at the same updatedAt, posts them, and matches each result to its record by
 * position and id. Saved, merged and rejected records update the store, and rejection state and
 * the conflict counter are kept in SharedPreferences between calls.
 */
package it.cytelin.pos.cloud

import android.content.SharedPreferences
import it.cytelin.pos.core.Sync
import it.cytelin.pos.data.OutgoingRecord
import it.cytelin.pos.data.SyncStore
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class SyncEngine(
    private val cloud: CloudManager,
    private val store: SyncStore,
    private val prefs: SharedPreferences,
) {

    /**
     * Returns null when nothing is left to send or after 20 rounds, and an error message
     * otherwise; a 404 yields a marker string that starts with a NUL character.
     */
    private suspend fun push(): String? {
        val rejectedAt = rejectedMap()
        val rejectedLog = rejectedTexts().toMutableList()
        var conflicts = prefs.getInt("conflicts", 0)
        val visibilityFeature = visibilityFeature()
        val upsellingFeature = upsellingFeature()
        val deviceCatalogFeature = deviceCatalogFeature()
        val priceListsFeature = prefs.getBoolean("feature_price_lists", false)
        // Dimensione del lotto: ridotta quando il portale risponde 413.
        var batchSize = 200
        // Each 413 also uses up one of the 20 rounds, so shrinking the batch shortens the rest of
        // the loop.
        repeat(20) {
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
            if (resp.code == 404) return "\u0000non-disponibile"
            // Corpo troppo grande: riduci il lotto e riprova.
            if (resp.code == 413) {
                if (batchSize <= 5) return "Un record e' troppo grande per il portale"
                // Starting from 200, successive 413s give 50, then 12, then max(5, 3) = 5; a
                // fourth 413 at 5 ends the push with the size error.
                batchSize = max(5, batchSize / 4)   // diviso 4: pochi tentativi anche da 200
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
                            prefs.edit().putLong("cursor", 0L).apply()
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
            prefs.edit().putInt("conflicts", conflicts).apply()
        }
        // Records may still be dirty here; they go out on the next call.
        return null
    }
}
