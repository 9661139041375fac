/*
 * Keeps the images of the catalog and of the kiosk on disk, one file per content hash, and
 * downloads the missing ones from the portal (GET /device/images/<hash>) through CloudManager.
 * status is the line shown to the owner, revision grows with every file added so the screens load
 * their pictures again, and bitmap decodes a file scaled down to about the size asked.
 */
package it.cytelin.pos.cloud

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import it.cytelin.pos.core.Sync
import it.cytelin.pos.core.Upsell
import it.cytelin.pos.data.K
import it.cytelin.pos.data.Repo
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** Foto dei prodotti e del totem, tenute su disco e scaricate dal portale. */
class ImageStore(
    context: Context,
    internal val cloud: CloudManager,
    private val repo: Repo,
    private val scope: CoroutineScope,
) {
    private val dir = File(context.filesDir, "immagini")
    private val lock = Mutex()

    private val _status = MutableStateFlow("")
    /** Stato per il proprietario: vuoto finche' non c'e' stato un controllo. */
    val status: StateFlow<String> = _status

    private val _revision = MutableStateFlow(0)
    /** Cresce a ogni foto scaricata. */
    val revision: StateFlow<Int> = _revision

    private fun file(hash: String) = File(dir, hash)

    /** La foto dal disco, ridotta a circa [px] di lato; null se manca o non si legge. */
    suspend fun bitmap(hash: String, px: Int): Bitmap? = withContext(Dispatchers.IO) {
        val f = file(hash)
        if (!Sync.isImageHash(hash) || !f.exists()) return@withContext null
        runCatching {
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeFile(f.path, bounds)
            var sample = 1
            while (bounds.outWidth / (sample * 2) >= px && bounds.outHeight / (sample * 2) >= px) sample *= 2
            BitmapFactory.decodeFile(f.path, BitmapFactory.Options().apply { inSampleSize = sample })
        }.getOrNull()
    }

    /** La foto letta ora dal portale (miniatura); senza portale quella gia' su disco. */
    suspend fun fresh(hash: String): Bitmap? = smallFromPortal(hash) ?: bitmap(hash, 512)

    /** Controllo a mano dal pannello riservato. */
    fun retryNow() = fetchInBackground()

    /** Scarica in background le foto in uso che mancano sul disco. */
    fun fetchInBackground() {
        scope.launch { runCatching { fetch() }.onFailure { _status.value = "Controllo non riuscito: ${it.message}" } }
    }

    // Hash in uso: foto dei prodotti, logo e immagini di benvenuto del totem.
    private suspend fun used(): List<String> {
        val s = repo.settings.first()
        return repo.dao.imageHashes() + s[K.KIOSK_LOGO].trim() + Upsell.ids(s[K.KIOSK_WELCOME_IMAGES])
    }

    private suspend fun fetch() = lock.withLock {
        val used = used().filter(Sync::isImageHash).distinct()
        val missing = withContext(Dispatchers.IO) { Sync.imagesToFetch(used, dir.list()?.toSet().orEmpty()) }
        if (missing.isEmpty()) {
            _status.value = if (used.isEmpty()) "nessuna immagine in uso" else "${used.size} immagini, tutte scaricate"
            return@withLock
        }
        // Le foto si chiedono al portale solo con la cassa attiva.
        if (!cloud.canSync()) {
            _status.value = "${missing.size} da scaricare: cassa non attiva sul portale"
            return@withLock
        }
        var failed = 0
        var why = ""
        for (hash in missing) {
            val (code, body) = runCatching { cloud.download("/device/images/$hash") }.getOrDefault(0 to null)
            if (code != 200 || body == null) {
                failed++
                why = if (code == 0) "portale non raggiungibile" else "errore $code"
                continue
            }
            withContext(Dispatchers.IO) {
                dir.mkdirs()
                // Scritta a parte e rinominata: mai una foto a meta' sotto il suo hash.
                val tmp = File(dir, "$hash.tmp")
                tmp.writeBytes(body)
                tmp.renameTo(file(hash))
            }
            _revision.value++
        }
        _status.value = if (failed == 0) "${used.size} immagini, tutte scaricate"
            else "$failed di ${used.size} da scaricare ($why)"
    }
}
