/*
 * Drives the app's update flow against a local UpdateServer that offers a newer version with a
 * known APK body. Each test first points the shared app.updates at its own server, then calls
 * check, which must return null and publish the offered version in available. Install permission
 * is granted through the Robolectric shadow before downloadAndInstall. That call must verify the
 * SHA-256, keep the file under cacheDir/updates and start an ACTION_VIEW installer. If the digest
 * does not match, it must instead return the Italian error text, start nothing and leave no file.
 */
package it.cytelin.pos.cloud

import android.content.Intent
import androidx.test.core.app.ApplicationProvider
import it.cytelin.pos.PosApp
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import stubs.UpdateServer

@RunWith(RobolectricTestRunner::class)
// The stand-ins serve TLS with the JDK's own provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
class UpdateTest {
    private val app = ApplicationProvider.getApplicationContext<PosApp>()
    /**
     * Each byte is its index times 31 modulo 251, giving a 300 000-byte body whose saved copy can
     * be compared byte for byte.
     */
    private val apk = ByteArray(300_000) { (it * 31 % 251).toByte() }

    /**
     * Mutates the app-wide updates object, so every test must call this with its own server before
     * check.
     */
    private fun updates(server: UpdateServer) = app.updates.apply { base = server.url }

    @Test fun newerVersionIsDownloadedVerifiedAndHandedToTheInstaller() = runBlocking {
        UpdateServer("0.9.1", apk).use { server ->
            val updates = updates(server)
            assertNull(updates.check())
            assertEquals("0.9.1", updates.available.value?.version)
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            assertNull(updates.downloadAndInstall(app))
            val started = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, started.action)
            assertEquals("application/vnd.android.package-archive", started.type)
            // The installer gets a content URI under the files provider authority and the updates
            // path, not a raw file path.
            assertEquals("content://it.cytelin.pos.files/updates/${server.file}", started.data.toString())
            assertEquals(apk.toList(), File(app.cacheDir, "updates/${server.file}").readBytes().toList())
        }
    }

    @Test fun downloadWithAnotherSha256IsRefused() = runBlocking {
        UpdateServer("0.9.1", apk, tampered = true).use { server ->
            val updates = updates(server)
            assertNull(updates.check())
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            assertEquals("Scaricamento non riuscito: il file scaricato non corrisponde (impronta diversa)",
                updates.downloadAndInstall(app))
            assertNull(shadowOf(app).nextStartedActivity)
            assertFalse(File(app.cacheDir, "updates/${server.file}").exists())
        }
    }
}
