package it.cytelin.pos.ui

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.cytelin.pos.PosApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf

/** A screen of the till on a bare activity, over the app's own PosApp and database. */
abstract class ScreenTest {
    @get:Rule val ui = createEmptyComposeRule()
    val app: PosApp get() = ApplicationProvider.getApplicationContext()
    lateinit var vm: PosViewModel
    private var scenario: ActivityScenario<ComponentActivity>? = null

    fun show(content: @Composable (PosViewModel) -> Unit) {
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        vm = PosViewModel(app)
        scenario = ActivityScenario.launch(ComponentActivity::class.java).also { s ->
            s.onActivity { it.setContent { EsysTheme { content(vm) } } }
        }
        ui.waitForIdle()
    }

    @After fun close() { scenario?.close() }

    fun <T> db(block: suspend () -> T): T = runBlocking { block() }

    /** Waits (database and flows run off the main thread) until [cond] holds. */
    fun until(what: String = "condition", cond: () -> Boolean) =
        ui.waitUntil(what, 5_000) { runCatching(cond).getOrDefault(false) }

    fun click(text: String) = ui.onAllNodes(hasText(text)).onFirst().performClick().also { ui.waitForIdle() }

    fun field(label: String): SemanticsNodeInteraction = ui.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()

    fun type(label: String, text: String) {
        field(label).performTextClearance(); field(label).performTextInput(text); ui.waitForIdle()
    }

    fun shown(text: String, substring: Boolean = false) =
        ui.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    fun waitShown(text: String, substring: Boolean = false) = until(text) { shown(text, substring) }
}
