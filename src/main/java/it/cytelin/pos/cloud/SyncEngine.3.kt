/*
 * Runs one cloud sync cycle under a mutex: the POS exchange (first-sync check, push, pull), then
 * the document push, then the stock-move push and the stock pull. Each group is skipped during its
 * stored cooldown unless the run is manual. The first error wins, with POS errors taking
 * precedence. The outcome is written to shared preferences and the view is refreshed before and
 * after. An image download may follow, and the two NUL-prefixed sentinel outcomes are returned as
 * null.
 */
package it.cytelin.pos.cloud

import android.content.Context
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

// This file shows part of the class SyncEngine. This part holds the sync run, which takes the lock,
// refreshes the view, runs the push and pull steps and stores the result, and a visibility flag read.
// The members used here that are declared elsewhere in the class:
//   private fun long(k: String): Long
//   suspend fun refreshView(running: Boolean = ...)
//   private suspend fun imagesFeature(): Boolean
//   private suspend fun readFeatures()
//   private suspend fun firstSyncIfNeeded(): String?
//   private suspend fun push(): String?
//   private suspend fun pushDocs(): String?
//   private suspend fun pull(): String?
//   private suspend fun pullStock(): String?
//   private suspend fun pushStockMoves(): String?
class SyncEngine(
    private val db: PosDatabase,
    private val cloud: CloudManager,
    ctx: Context
) {
    private val prefs = ctx.getSharedPreferences("cloudsync", Context.MODE_PRIVATE)
    private val images: ImageStore? = (ctx as? PosApp)?.images

    /**
     * On success its text, or an empty string when null, is stored as last_error.
     */
    private var applyError: String? = null

    /**
     * Serializes sync calls, so a second caller waits instead of interleaving with the prefs
     * writes.
     */
    private val lock = Mutex()

    suspend fun sync(manual: Boolean): String? = lock.withLock {
        if (!cloud.canSync()) return@withLock "Cassa non attiva sul portale"
        refreshView(running = true)
        val now = System.currentTimeMillis()
        // A manual run ignores the cooldown (0 is always in the past); otherwise a stored time an
        // hour ahead keeps the POS steps off.
        val skipPosUntil = if (manual) 0L else long("unavailable_until")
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
            val pushDocError = if (!manual && System.currentTimeMillis() < long("docs_unavailable_until"))
                null else pushDocs()
            // magazzino: invio dei movimenti, poi lettura delle giacenze
            val pushStockError = if (!manual && System.currentTimeMillis() < long("stock_unavailable_until"))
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
                    putLong("last_sync", System.currentTimeMillis()); putString("last_error", applyError.orEmpty())
                }
                "\u0000non-disponibile" -> {
                    // 3600000 ms is one hour, so a sentinel at 10:00 skips automatic POS steps
                    // until 11:00.
                    putLong("unavailable_until", System.currentTimeMillis() + 3600000L); putString("last_error", "")
                }
                "\u0000attesa-scelta" -> { /* resta in attesa: niente errore, niente cooldown */ putString("last_error", "") }
                else -> putString("last_error", outcome)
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
        if (outcome == "\u0000non-disponibile" || outcome == "\u0000attesa-scelta") null else outcome
    }

    /** La visibilità personale è esposta dalla configurazione moduli. */
    private suspend fun visibilityFeature(): Boolean { readFeatures(); return prefs.getBoolean("feature_visibility", false) }

}
