package it.cytelin.pos.cloud

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import it.cytelin.pos.PosApp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import stubs.PortalStandIn

@RunWith(RobolectricTestRunner::class)
// The stand-in serves TLS with the JDK's own provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
class CloudTest {
    private val app = ApplicationProvider.getApplicationContext<PosApp>()
    /**
     * The same text is expected from every operation refused on a till that is not activated.
     */
    private val notActive = "Cassa non attiva sul portale"

    @Test fun activationRefusedByThePortalLeavesTheTillReadOnlyWithItsMessage() = runBlocking {
        PortalStandIn().use { portal ->
            val result = app.cloud.activate(portal.url, "abcd-efgh-jklm")
            assertEquals(ActivationResult.Error(portal.lastRefusal), result)
            // The lowercase code sent appears uppercased in the refusal.
            assertTrue(portal.lastRefusal, portal.lastRefusal.startsWith("Codice ABCD-EFGH-JKLM non valido"))
            // The public key is fetched before the activation is posted, and no other request is
            // made.
            assertEquals(listOf("GET /device/public-key", "POST /device/activate"), portal.requests)
            val sent = portal.bodies.getValue("/device/activate")
            assertEquals(app.cloud.deviceId, sent.getString("deviceId"))
            assertEquals("kiosk", sent.getString("kind"))
            // nothing stored: no token, no lease, the till stays read-only
            assertFalse(app.cloud.activated)
            assertNull(app.cloud.lease)
            assertEquals("Cassa non attivata", app.cloud.check())
            val view = app.cloud.view.value
            assertTrue(view.readOnly)
            assertEquals("Cassa non attivata: solo consultazione", view.title)
        }
    }

    @Test fun loginRefusedSendsTheOtpDigitsAndShowsThePortalMessage() = runBlocking {
        PortalStandIn().use { portal ->
            val result = app.cloud.login(portal.url, "cassa@bar.it", "segreta", "12 34-56")
            assertEquals(LoginResult.Error(portal.lastRefusal), result)
            assertEquals("Accesso negato a cassa@bar.it: questo portale non rilascia licenze", portal.lastRefusal)
            // "12 34-56" reaches the portal as only its digits.
            assertEquals("123456", portal.bodies.getValue("/device/login").getString("otp"))
            // only https portals are asked
            assertEquals(LoginResult.Error("Indirizzo del portale non valido: deve iniziare con https://"),
                app.cloud.login(portal.url.replace("https", "http"), "cassa@bar.it", "segreta"))
            // The http address is refused without a request, so only the earlier login is counted.
            assertEquals(1, portal.requests.size)
        }
    }

    @Test fun syncAskedOnATillNotActivatedDoesNothingAndSaysSo() = runBlocking {
        PortalStandIn().use { portal ->
            app.cloud.url = portal.url
            assertEquals(notActive, app.sync.sync(manual = true))
            assertEquals(notActive, app.sync.chooseFirstSync(portal = true))
            assertEquals(null to notActive, app.sync.stockOverview())
            assertEquals(false to notActive, app.cloud.restore())
            // None of the four calls above contacted the portal.
            assertTrue(portal.requests.isEmpty())
            assertEquals(SyncView(), app.sync.view.value)
            // the engine keeps its state in its own file: its reset leaves the cloud's settings alone
            val own = app.getSharedPreferences("sync", Context.MODE_PRIVATE)
            // chooseFirstSync(portal = true) still recorded the choice in the engine's own "sync"
            // preferences.
            assertEquals("portal", own.getString("first_choice", null))
            app.sync.reset()
            assertNull(own.getString("first_choice", null))
            // The URL set at the start of the test survives the reset.
            assertEquals(portal.url, app.cloud.url)
        }
    }

    @Test fun imagesInUseAreNotAskedOfThePortalWhileTheTillIsNotActivated() = runBlocking {
        PortalStandIn().use { portal ->
            app.cloud.url = portal.url
            val logo = "ab".repeat(32)
            app.repo.setSettings(mapOf("kiosk_logo" to logo))
            app.images.retryNow()
            // The status is awaited on real time, for up to 20 s, until it is first non-empty.
            assertEquals("1 da scaricare: cassa non attiva sul portale", withTimeout(20_000) { app.images.status.first { it.isNotEmpty() } })
            assertNull(app.images.bitmap(logo, 120))
            assertTrue(portal.requests.isEmpty())
        }
    }
}
