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
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import it.cytelin.pos.PosApp
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A screen of the till on a bare activity (a tablet in landscape), over the app's own PosApp and database. */
@Config(qualifiers = "w1280dp-h800dp")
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

    /**
     * Waits until [cond] holds. The database and its flows run on their own threads in real time,
     * while waitUntil counts the test clock, so this polls on the wall clock.
     */
    fun until(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            ui.waitForIdle()
            if (runCatching(cond).getOrDefault(false)) return
            if (System.currentTimeMillis() > end) throw AssertionError("Still not so after 5 s: $what")
            Thread.sleep(20)
        }
    }

    fun click(text: String) = tap(ui.onAllNodes(hasText(text)).onFirst())

    /** Scrolls the node into view when it stands in a scrolling column, then taps it. */
    fun tap(node: SemanticsNodeInteraction) {
        runCatching { node.performScrollTo() }
        node.performClick(); ui.waitForIdle()
    }

    fun field(label: String): SemanticsNodeInteraction = ui.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()

    fun type(label: String, text: String) {
        runCatching { field(label).performScrollTo() }
        field(label).performTextClearance(); field(label).performTextInput(text); ui.waitForIdle()
    }

    fun shown(text: String, substring: Boolean = false) =
        ui.onAllNodes(hasText(text, substring = substring)).fetchSemanticsNodes().isNotEmpty()

    fun waitShown(text: String, substring: Boolean = false) = until(text) { shown(text, substring) }
}
