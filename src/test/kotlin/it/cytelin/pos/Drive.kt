/*
 * Start command (not a test: README runs it through JUnitCore). It starts the app under Robolectric
 * as Android would (PosApp, then the activity) and reads plain steps from standard input, one a
 * line, until input ends:
 *   click <text>            tap the node showing that text (or with that description)
 *   hold <text>             long-press it (3.5 s)
 *   type <label> = <text>   type into the field with that label
 *   back                    press back
 *   texts                   print the texts on screen
 *   shot <file.png>         save a screenshot (dialogs and menus as <file>-1.png, …)
 *   wait <ms>               let that much time pass
 *   open <class>            close the activity and start that one (same app and database)
 * -Ddrive.activity=<class> picks the activity (default MainActivity), -Ddrive.screen the
 * Robolectric qualifiers (default w1280dp-h800dp: a tablet in landscape). The portal stand-in runs
 * on 127.0.0.1 and the app's portal address points at it.
 */
package it.cytelin.pos

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.WindowManagerGlobal
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode
import kotlinx.coroutines.runBlocking
import stubs.PortalStandIn
import stubs.StandIns
import stubs.UpdateServer
import java.io.File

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
        app.cloud.url = portal.url
        // -Ddrive.update=<version>: the update server offers that version (a wrong file with -Ddrive.update.tampered=true)
        val update = System.getProperty("drive.update")?.let {
            UpdateServer(it, ByteArray(300_000) { i -> (i * 31 % 251).toByte() }, System.getProperty("drive.update.tampered") == "true")
        }
        update?.let { app.updates.base = it.url }
        runBlocking { app.repo.setSettings(devices.start()) }
        var scenario = launch(System.getProperty("drive.activity", MainActivity::class.java.name))
        System.`in`.bufferedReader().forEachLine { line ->
            val (verb, arg) = (line.trim().split(" ", limit = 2) + "").let { it[0] to it[1].trim() }
            println("> ${line.trim()}")
            runCatching {
                if (verb == "open") { scenario.close(); scenario = launch(arg); ui.waitForIdle() } else step(scenario, verb, arg)
            }.onFailure { println("! ${it.message?.lineSequence()?.first()}") }
        }
        scenario.close()
        portal.close(); devices.stop(); update?.close()
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(name: String) = ActivityScenario.launch(Class.forName(name) as Class<Activity>)

    private fun step(scenario: ActivityScenario<Activity>, verb: String, arg: String) {
        when (verb) {
            "", "#" -> {}
            "click" -> ui.onAllNodes(hasText(arg) or hasContentDescription(arg)).onFirst().performClick()
            // on the text itself (unmerged), not on a larger tap target that holds it
            "hold" -> ui.onAllNodes(hasText(arg) or hasContentDescription(arg), useUnmergedTree = true).onFirst().performTouchInput { longClick(durationMillis = 3_500) }
            "type" -> arg.split(" = ", limit = 2).let { (label, text) ->
                ui.onAllNodes(hasSetTextAction() and hasText(label)).onFirst().performTextInput(text)
            }
            "back" -> scenario.onActivity { (it as ComponentActivity).onBackPressedDispatcher.onBackPressed() }
            "texts" -> roots().forEach { printTexts(it.fetchSemanticsNode()) }
            "shot" -> WindowManagerGlobal.getInstance().let { wm -> wm.viewRootNames.map { wm.getRootView(it) } }
                .filter { it.isShown && it.width > 0 }.forEachIndexed { i, view ->
                    val file = File(if (i == 0) arg else arg.removeSuffix(".png") + "-$i.png")
                    val image = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(image))
                    file.outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("  ${file.path}")
                }
            // The network and the database answer in real time, each answer then running on the main thread.
            "wait" -> repeat((arg.toLong() / 50).toInt()) { Thread.sleep(50); ui.mainClock.advanceTimeBy(50); ui.waitForIdle() }
            else -> println("! steps: click, hold, type, back, texts, shot, wait, open")
        }
        ui.waitForIdle()
    }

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
