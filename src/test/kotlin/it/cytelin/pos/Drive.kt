/*
 * Start command (not a test: README runs it through JUnitCore). It starts the app under Robolectric
 * as Android would (PosApp, then the activity) and reads plain steps from standard input, one a
 * line, until input ends:
 *   click <text>            tap the node showing that text (or with that description)
 *   hold <text>             long-press it (3.5 s)
 *   type <label> = <text>   clear the field with that label and type the text
 *   back                    press the back key
 *   texts                   print the texts on screen
 *   shot <file.png>         save a screenshot (dialogs and menus as <file>-1.png, …)
 *   wait <ms>               let that much time pass
 *   open <class>            close the activity and start that one (same app and database)
 *   pick <file>             answer the picker the app opened last with that file (none: back out of it)
 * Taps and typing go to the window on top (an open dialog or menu), scrolled to the node first.
 * An activity of the app's that the app starts comes on top, as on the device.
 * -Ddrive.activity=<class> picks the activity (default MainActivity), -Ddrive.screen the
 * Robolectric qualifiers (default w1280dp-h800dp: a tablet in landscape). The portal stand-in runs
 * on 127.0.0.1 and the app's portal address points at it; the ticket printer listens on 9100
 * (-Ddrive.ticket.port). At the end the run prints what the printers got and the activities the
 * app asked to start.
 */
package it.cytelin.pos

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.WindowManagerGlobal
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import kotlinx.coroutines.runBlocking
import stubs.PortalStandIn
import stubs.StandIns
import stubs.UpdateServer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@ConscryptMode(ConscryptMode.Mode.OFF) // the HTTPS stand-ins serve TLS with the JDK's provider
class Drive {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun run() {
        RuntimeEnvironment.setQualifiers(System.getProperty("drive.screen", "w1280dp-h800dp"))
        val portal = PortalStandIn()
        val devices = StandIns(System.getProperty("drive.fiscal", "epson"))
        val app = RuntimeEnvironment.getApplication() as PosApp
        val started = mutableListOf<Intent>()
        app.cloud.url = portal.url
        // -Ddrive.update=<version>: the update server offers that version (a wrong file with -Ddrive.update.tampered=true)
        val update = System.getProperty("drive.update")?.let {
            UpdateServer(it, ByteArray(300_000) { i -> (i * 31 % 251).toByte() }, System.getProperty("drive.update.tampered") == "true")
        }
        update?.let {
            app.updates.base = it.url
            // «Installa app sconosciute» allowed for the app, as the kiosk's message asks of the user
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        }
        runBlocking { app.repo.setSettings(devices.start(Integer.getInteger("drive.ticket.port", 9100))) }
        // the app's activities, the one on top last
        val stack = mutableListOf(launch(Intent().setClassName(app, System.getProperty("drive.activity", MainActivity::class.java.name))))
        System.`in`.bufferedReader().forEachLine { line ->
            val (verb, arg) = (line.trim().split(" ", limit = 2) + "").let { it[0] to it[1].trim() }
            println("> ${line.trim()}")
            runCatching {
                when (verb) {
                    "open" -> { stack.removeLast().close(); stack += launch(Intent().setClassName(app, arg)) }
                    "pick" -> { stack.last().onActivity { pick(it, arg) }; ui.waitForIdle() }
                    else -> step(verb, arg)
                }
                // What the app started: its own activities come on top; back past one returns to the one below.
                generateSequence { shadowOf(app).nextStartedActivity }.toList().forEach { intent ->
                    started += intent
                    if (intent.component?.packageName == app.packageName) {
                        stack.last().moveToState(Lifecycle.State.CREATED)
                        stack += launch(intent)
                    }
                }
                while (stack.size > 1 && finished(stack.last())) {
                    stack.removeLast().close()
                    stack.last().moveToState(Lifecycle.State.RESUMED)
                }
            }.onFailure { println("! ${it.message?.lineSequence()?.first()}") }
        }
        stack.reversed().forEach { it.close() }
        print(devices.report())
        started.forEach { println("Attività avviata: " + listOfNotNull(it.action, it.data, it.type, it.component?.className).joinToString(" ")) }
        portal.close(); devices.stop(); update?.close()
    }

    private fun launch(intent: Intent) = ActivityScenario.launch<Activity>(intent).also { ui.waitForIdle() }

    private fun finished(scenario: ActivityScenario<Activity>): Boolean {
        var finishing = scenario.state == Lifecycle.State.DESTROYED
        if (!finishing) scenario.onActivity { finishing = it.isFinishing }
        return finishing
    }

    /** Answers the picker [activity] opened last as the user's choice would: [file] as a file: Uri, or, with none, backing out. */
    private fun pick(activity: Activity, file: String) {
        val shadow = shadowOf(activity)
        val picker = generateSequence { shadow.nextStartedActivityForResult }.lastOrNull() ?: error("no picker is open")
        if (file.isEmpty()) shadow.receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        else shadow.receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(file).absoluteFile)))
    }

    /** The first node that [matcher] finds in the window on top (an open dialog or menu), scrolled into view. */
    private fun onTop(matcher: SemanticsMatcher, unmerged: Boolean = false) = roots().last().fetchSemanticsNode().id.let { top ->
        ui.onAllNodes(matcher and SemanticsMatcher("in the window on top") { n -> generateSequence(n) { it.parent }.last().id == top }, unmerged)
            .onFirst().also { runCatching { it.performScrollTo() } }
    }

    private fun step(verb: String, arg: String) {
        when (verb) {
            "", "#" -> {}
            "click" -> onTop(hasText(arg) or hasContentDescription(arg)).performClick()
            // on the text itself (unmerged), not on a larger tap target that holds it
            "hold" -> onTop(hasText(arg) or hasContentDescription(arg), unmerged = true).performTouchInput { longClick(durationMillis = 3_500) }
            "type" -> arg.split(" = ", limit = 2).let { (label, text) -> onTop(hasSetTextAction() and hasText(label)).performTextReplacement(text) }
            // the device's back key, to the window on top
            "back" -> windows().last().let { view ->
                listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { view.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_BACK)) }
            }
            "texts" -> roots().forEach { printTexts(it.fetchSemanticsNode()) }
            "shot" -> windows().filter { it.isShown && it.width > 0 }.forEachIndexed { i, view ->
                val file = File(if (i == 0) arg else arg.removeSuffix(".png") + "-$i.png")
                val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(image))
                file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("  ${file.path}")
            }
            // The network and the database answer in real time, each answer then running on the main thread;
            // Android's clock (SystemClock) and the screen's pass together.
            "wait" -> repeat((arg.toLong() / 50).toInt()) {
                Thread.sleep(50); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); ui.mainClock.advanceTimeBy(50); ui.waitForIdle()
            }
            else -> println("! steps: click, hold, type, back, texts, shot, wait, open, pick")
        }
        ui.waitForIdle()
    }

    /** The app's windows, the one on top last. */
    private fun windows() = WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }

    private fun roots() = ui.onAllNodes(isRoot(), useUnmergedTree = true).let { all ->
        List(all.fetchSemanticsNodes().size) { all[it] }
    }

    private fun printTexts(node: SemanticsNode) {
        val c = node.config
        c.getOrNull(SemanticsProperties.Text)?.forEach { println("  $it") }
        c.getOrNull(SemanticsProperties.EditableText)?.let { println("  [$it]") }
        c.getOrNull(SemanticsProperties.ContentDescription)?.forEach { println("  ($it)") }
        node.children.forEach { printTexts(it) }
    }
}
