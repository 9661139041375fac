package it.cytelin.pos

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class MainActivityTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()

    companion object {
        // The splash shows once per process, and the sandbox may already have shown it.
        @JvmStatic @BeforeClass fun freshProcess() {
            MainActivity::class.java.getDeclaredField("splashShown").apply { isAccessible = true }.setBoolean(null, false)
        }
    }

    @Test fun opensOnTheSplashThenTheStartDestination() {
        ui.mainClock.autoAdvance = false
        ui.onNodeWithContentDescription("Demo POS by Sample Corp").assertIsDisplayed()
        ui.mainClock.advanceTimeBy(2_500)
        ui.onNodeWithContentDescription("Demo POS by Sample Corp").assertDoesNotExist()
        ui.onNodeWithContentDescription("Azioni").assertIsDisplayed()
    }
}
