/*
 * Downloads a small thumbnail for an image hash from the portal on the IO dispatcher and decodes
 * it, returning null rather than throwing on any failure.
 */
package it.cytelin.pos.cloud

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import it.cytelin.pos.core.Sync

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Scarica la miniatura dal portale (size=S); null se l'hash non è valido o download/decodifica falliscono. */
internal suspend fun ImageStore.smallFromPortal(hash: String): Bitmap? = withContext(Dispatchers.IO) {
    if (!Sync.isImageHash(hash)) return@withContext null
    // A failed download becomes code 0 with no body, so it reaches the final null.
    val (code, body) = runCatching { cloud.download("/device/images/$hash?size=S") }.getOrDefault(0 to null)
    if (code == 200 && body != null) {
        return@withContext runCatching {
            BitmapFactory.decodeByteArray(body, 0, body.size, BitmapFactory.Options().apply {
                // Full-colour decoding without density scaling keeps the downloaded pixel size.
                inPreferredConfig = Bitmap.Config.ARGB_8888
                inScaled = false
            })
        }.getOrNull()
    }
    null
}
