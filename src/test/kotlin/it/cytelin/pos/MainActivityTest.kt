/*
 * Runs the main activity under Robolectric on a landscape tablet screen and checks the splash
 * timing and how a locked settings screen is reached. The rules clear the view-model factory and
 * then start the activity for each test. The locked tests first store a hashed password and the
 * lock flag through the app's repository. Settings are then reached either by the intent from
 * openSettingsUnlocked or by tapping the menu entry.
 */
package it.cytelin.pos

import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.platform.app.InstrumentationRegistry
import it.cytelin.pos.core.PasswordHash
import kotlinx.coroutines.runBlocking
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MainActivityTest {
    /**
     * Order 0 runs before order 1, so the factory's static is cleared before the activity
     * launches.
     */
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()

    companion object {
        // The splash shows once per process, and the sandbox may already have shown it.
        @JvmStatic @BeforeClass fun freshProcess() {
            // setBoolean with a null receiver writes the static field, so the first test sees the
            // splash again.
            MainActivity::class.java.getDeclaredField("splashShown").apply { isAccessible = true }.setBoolean(null, false)
        }
    }

    @Test fun opensOnTheSplashThenTheStartDestination() {
        // With auto-advance off, the test clock stays put and the splash remains until
        // advanceTimeBy moves it.
        ui.mainClock.autoAdvance = false
        ui.onNodeWithContentDescription("Demo POS by Sample Corp").assertIsDisplayed()
        ui.mainClock.advanceTimeBy(2_500)
        ui.onNodeWithContentDescription("Demo POS by Sample Corp").assertDoesNotExist()
        ui.onNodeWithContentDescription("Azioni").assertIsDisplayed()
    }

    private fun lockSettings() = runBlocking {
        // The password is the PBKDF2 hash of "1234", and "1" turns the lock on.
        ui.activity.application.let { it as PosApp }.repo
            .setSettings(mapOf("report_password" to PasswordHash.hash("1234"), "lock_settings" to "1"))
    }

    @Test fun aRequestFromOpenSettingsUnlockedLandsOnSettingsPastTheLock() {
        lockSettings()
        lateinit var request: Intent
        ui.runOnUiThread {
            MainActivity.openSettingsUnlocked(ui.activity)
            // Robolectric only records the started activity, so the intent is captured here and
            // delivered by hand below.
            request = shadowOf(ui.activity).nextStartedActivity
        }
        // CLEAR_TOP|SINGLE_TOP on the activity on top: Android hands the intent to onNewIntent.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(ui.activity, request)
        ui.waitUntil(5_000) { ui.onAllNodes(hasText("Salva impostazioni")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNodeWithText("Per modificare le impostazioni è richiesta la password.").assertDoesNotExist()
    }

    @Test fun settingsFromTheMenuAskForThePasswordWhenLocked() {
        lockSettings()
        ui.onNodeWithText("Impostazioni").performClick()
        ui.waitUntil(5_000) {
            ui.onAllNodes(hasText("Per modificare le impostazioni è richiesta la password.")).fetchSemanticsNodes().isNotEmpty()
        }
        ui.onNodeWithText("Salva impostazioni").assertDoesNotExist()
    }
}
