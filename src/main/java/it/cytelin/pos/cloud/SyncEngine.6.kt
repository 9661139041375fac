/*
 * Synchronizes the device with the portal: pushDocs sends dirty documents in batches and marks
 * accepted ones sent, while pull fetches the portal's changes through pullFrom using cursors kept
 * in preferences. Both return an error message for the user, or null on success. Rejected
 * documents are remembered by "entity:id" together with the updatedAt value that was rejected. The
 * same preferences also hold the pull schema level and the time until which documents are paused.
 */
package it.cytelin.pos.cloud

import android.content.SharedPreferences
import it.cytelin.pos.core.Sync
import it.cytelin.pos.data.Repo
import it.cytelin.pos.data.StockPending
import it.cytelin.pos.data.SyncStore
import org.json.JSONArray
import org.json.JSONObject

internal class SyncEngine(
    private val cloud: CloudManager,
    private val repo: Repo,
    private val store: SyncStore,
    private val prefs: SharedPreferences,
) {
    /**
     * Cleared at the start of every pull.
     */
    private var applyError: String? = null

    /** Pushes the dirty documents to the portal in batches. Returns an error message, or null. */
    private suspend fun pushDocs(): String? {
        // records the portal rejected are not resent unchanged; once edited (other updatedAt) they are retried.
        val rejected = rejectedMap()
        val rejectedTexts = rejectedTexts().toMutableList()
        var batchSize = 100
        // Bounds the total number of requests per call, including the retries after a 413, so a
        // persistent failure cannot loop forever.
        val maxIter = 30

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
                prefs.edit().putLong("docs_unavailable_until",
                    System.currentTimeMillis() + 60 * 60 * 1000L).apply()
                return null
            } else if (r.code == 413) {
                // batch too large: shrink it to a quarter and retry the same records
                if (batchSize <= 5) return "Un documento e' troppo grande per il portale"
                // The batch shrinks 100 → 25 → 6 → 5; a further 413 at 5 returns the error above.
                batchSize = maxOf(5, batchSize / 4)
                i++
                continue
            } else if (r.body != null && r.code == 200) {
                prefs.edit().putLong("docs_unavailable_until", 0L).apply()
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
        if (prefs.getInt("pull_schema", 0) < 27) {
            // A zero cursor means nothing was ever pulled, so there is nothing to re-pull and the
            // schema is simply marked current.
            if (long("cursor") == 0L) {
                prefs.edit().putInt("pull_schema", 27).remove("refresh_cursor").apply()
            } else {
                val (error, done) = pullFrom("refresh_cursor", true)
                if (error != null) return error
                // An unfinished re-pull returns success and resumes from refresh_cursor on the
                // next call; the normal pull waits until then.
                if (!done) return null
                prefs.edit().putInt("pull_schema", 27).remove("refresh_cursor").apply()
                store.sendFormerDeviceSettings(Sync.FORMER_DEVICE_SETTINGS)
            }
        }
        // Only the error part of the result is returned.
        return pullFrom("cursor", false).first
    }

}
