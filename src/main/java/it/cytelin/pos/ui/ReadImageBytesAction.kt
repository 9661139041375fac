/*
 * Loads the full content behind a Uri into memory and returns null when the content resolver gives
 * no stream. The use call closes the stream even when reading throws.
 */
package it.cytelin.pos.ui

import android.app.Application
import android.net.Uri

internal class ReadImageBytesAction(
    private val app: Application,
    private val uri: Uri,
) : AsyncAction<ByteArray?> {
    override suspend fun run(): ByteArray? {
        val input = app.contentResolver.openInputStream(uri) ?: return null
        return input.use { it.readBytes() }
    }
}
