/*
 * Drives KioskActivity under Robolectric on a 600×1000 dp screen and checks both the Compose text
 * on screen and the state behind it in the DAO and the shared PosViewModel. Each test first calls
 * seed, which writes a small catalog and the kiosk settings and waits for the till's order. Most
 * tests then call start to leave the welcome screen, tap through the flow, and wait on text with
 * the text helper. The till is not activated, so every add to cart or payment is refused. The
 * tests therefore check the refusal notice, the view model message and that the order still has no
 * lines.
 */
package it.cytelin.pos.kiosk

import android.content.ComponentName
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import it.cytelin.pos.MainActivity
import it.cytelin.pos.FreshViewModelFactory
import it.cytelin.pos.PosApp
import it.cytelin.pos.core.PasswordHash
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.FiscalDept
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.Variant
import it.cytelin.pos.data.VatRate
import it.cytelin.pos.ui.PosViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import stubs.EpsonPrinter
import java.time.Duration

/** The kiosk's jobs through KioskActivity, on a till that is not activated (read only). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w600dp-h1000dp")
class KioskActivityTest {
    /**
     * Ordered 0, this rule is applied before the activity rule at order 1. Whatever it sets up is
     * therefore in place when KioskActivity is launched.
     */
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<KioskActivity>()

    /**
     * These are getters, not stored values, so each access resolves again from the running
     * activity.
     */
    private val app get() = ui.activity.application as PosApp
    private val dao get() = app.repo.dao
    /**
     * ViewModelProvider on the activity returns the instance already held for that activity, so
     * the test reads the same PosViewModel the screens write to.
     */
    private val pos get() = ViewModelProvider(ui.activity)[PosViewModel::class.java]

    /** A catalog as the till enters it: one kiosk category with three products, a hidden one, variants. */
    private fun seed(settings: Map<String, String> = emptyMap()) {
        // The rows are written parent first: the rate, the department that names it, the
        // categories on that department, their products, then the variants listed in p1's
        // variantIds.
        runBlocking {
            dao.upsertVat(VatRate(id = "v10", rate = 10.0))
            dao.upsertFiscalDept(FiscalDept(id = "d1", number = 1, name = "Cucina", vatId = "v10"))
            // Only c1 is kioskVisible. Products in c2 must stay off the kiosk.
            dao.upsertCategory(Category(id = "c1", code = 1, name = "Panini", fiscalDeptId = "d1", kioskVisible = true))
            dao.upsertCategory(Category(id = "c2", code = 2, name = "Retro", fiscalDeptId = "d1"))
            // p1 carries both variants: x1 in the "togli" group with no price, and x2 in "Extra"
            // at 100 cents. The product page test prices against these.
            dao.upsertProduct(Product(id = "p1", code = 1, name = "Hamburger", categoryId = "c1", price1Cents = 650,
                variantIds = "[\"x1\",\"x2\"]"))
            dao.upsertProduct(Product(id = "p2", code = 2, name = "Patatine", categoryId = "c1", price1Cents = 300))
            // p3 has no price1Cents, so the kiosk is expected to leave it off the list.
            dao.upsertProduct(Product(id = "p3", code = 3, name = "Senza prezzo", categoryId = "c1"))
            dao.upsertProduct(Product(id = "p4", code = 4, name = "Nascosto", categoryId = "c2", price1Cents = 100))
            dao.upsertVariant(Variant(id = "x1", code = 1, name = "Cipolla", group = "togli"))
            dao.upsertVariant(Variant(id = "x2", code = 2, name = "Bacon", priceCents = 100, group = "Extra"))
            // A key in settings that equals kiosk_name wins, because the right-hand map of +
            // overrides the left.
            app.repo.setSettings(mapOf("kiosk_name" to "Bar Prova") + settings)
        }
        // The till has opened its counter order before the kiosk opens its own.
        ui.waitUntil(5_000) { pos.order.value != null }
    }

    /** The first node showing [t], once it shows (the database and the flows answer off the main thread). */
    private fun text(t: String): SemanticsNodeInteraction {
        // The wait polls for up to 5 000 ms. onFirst is used because the same text can appear in
        // several nodes, for example a product name both in an offer and in the list.
        ui.waitUntil(5_000) { ui.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
        return ui.onAllNodesWithText(t).onFirst()
    }

    /**
     * Waiting for "Panini" makes sure the category page has loaded before the caller taps anything
     * on it.
     */
    private fun start() {
        text("Tocca per ordinare").performClick()
        text("Panini")
    }

    @Test fun welcomeThenCategoriesAndVisibleProducts() {
        seed()
        text("Bar Prova").assertExists()
        text("Ordina.\nPaga.\nRitira.").assertExists()
        text("English").performClick()
        text("Tap to order").performClick()
        ui.waitForIdle()
        text("Panini").assertExists()
        text("Hamburger").assertExists()
        text("Patatine").assertExists()
        // p2's 300 cents appear as "3,00 €". "2 items" counts p1 and p2 only, because p3 has no
        // price.
        text("3,00 €").assertExists()
        text("2 items").assertExists()
        // No price on the list, or a category not on the kiosk: not shown.
        ui.onNodeWithText("Senza prezzo").assertDoesNotExist()
        ui.onNodeWithText("Retro").assertDoesNotExist()
        ui.onNodeWithText("Nascosto").assertDoesNotExist()
        // The view model's current order becomes the kiosk's TAKEAWAY order, in place of the
        // counter order seed waited for.
        ui.waitUntil(5_000) { pos.order.value?.type == "TAKEAWAY" }
    }

    @Test fun productToCartIsRefusedByTheLicence() {
        seed()
        start()
        text("Patatine").performClick()
        text("Non disponibile").assertExists()
        // first() takes one snapshot of the lines flow. An empty list means the refused tap wrote
        // nothing.
        assertTrue(runBlocking { dao.allLines().first() }.isEmpty())
        assertEquals("Cassa non attivata: solo consultazione", pos.message)
    }

    /**
     * The price trace is: 650 cents base, 750 with Bacon (+100), and 1 500 after + raises the
     * quantity to 2.
     */
    @Test fun productPageWithVariants() {
        seed()
        start()
        text("Hamburger").performClick()
        text("Vuoi togliere qualcosa?").assertExists()
        text("Extra").assertExists()
        text("Gratis").assertExists()
        text("Aggiungi · 6,50 €").assertExists()
        text("Bacon").performClick()
        text("Aggiungi · 7,50 €").assertExists()
        text("+").performClick()
        text("Aggiungi · 15,00 €").performClick()
        // Refused: the page stays open with the notice.
        text("Non disponibile").assertExists()
        text("Vuoi togliere qualcosa?").assertExists()
    }

    /**
     * The menu trace is: the required slot is p1 at 650, minus discount1Cents 100, giving "da 5,50
     * €". The optional slot offers p2 at 300 plus extraCents 50, shown as "3,50 € (+ 0,50)". The
     * saving shown is the 100-cent discount.
     */
    @Test fun menuWizardWithItsSlots() {
        seed()
        val db = app.repo.database
        // The insert runs inside a Room transaction on the IO dispatcher, off the test thread.
        runBlocking(Dispatchers.IO) { db.runInTransaction { db.openHelper.writableDatabase.execSQL(
            "INSERT INTO menus (id, name, discount1Cents, discount2Cents, discount3Cents, slots, position, updatedAt, deleted, dirty, version) " +
                "VALUES (?, ?, ?, 0, 0, ?, 0, 0, 0, 0, 0)",
            arrayOf<Any>("m1", "Pranzo", 100, "[{\"name\":\"Panino\",\"required\":true,\"choices\":[{\"productId\":\"p1\"}]}," +
                "{\"name\":\"Contorno\",\"required\":false,\"choices\":[{\"productId\":\"p2\",\"extraCents\":50}]}]"),
        ) } }
        // waitForIdle lets the new menu row reach the screen before start opens the categories.
        ui.waitForIdle()
        start()
        text("OFFERTA").assertExists()
        text("Con Hamburger e Patatine").assertExists()
        text("da 5,50 €").assertExists()
        text("risparmi 1,00 €").assertExists()
        text("Pranzo").performClick()
        text("1 di 2").assertExists()
        text("Hamburger").performClick()
        text("2 di 2").assertExists()
        text("3,50 €  (+ 0,50)").assertExists()
        // With only the Hamburger chosen, the total is already 650 − 100 = 550.
        text("Totale · 5,50 €").assertExists()
        text("Patatine").performClick()
        // The whole menu is refused at once and the wizard starts again from its first step.
        text("Non disponibile").assertExists()
        text("1 di 2").assertExists()
        assertTrue(runBlocking { dao.allLines().first() }.isEmpty())
    }

    @Test fun cartQuantitiesAndPaymentRefusals() {
        seed()
        start()
        // A line already in the order (the unactivated till lets none in through the kiosk).
        runBlocking {
            // orderId is non-null here because start has already opened the kiosk order. The line
            // goes straight into it through the DAO.
            dao.insertLine(OrderLine(orderId = pos.orderId.value!!, productId = "p2", categoryId = "c1", fiscalDeptId = "d1",
                description = "Patatine", qty = 2.0, unitCents = 300))
        }
        ui.waitForIdle()
        text("Vai al carrello").performClick()
        // The trace is 2 × 300 = 600 cents. After − it is 300. The following + is refused, so the
        // total stays at "3,00 €".
        text("Totale · 6,00 €").assertExists()
        text("−").performClick()
        text("Totale · 3,00 €").assertExists()
        text("+").performClick()
        text("Totale · 3,00 €").assertExists()
        // Neither a POS nor the demo setting: no card payment.
        text("Paga con la carta").performClick()
        text("Il pagamento con carta non è disponibile in questo momento: rivolgiti al banco.").assertExists()
        // Demo setting: the payment reaches the till, which refuses it.
        runBlocking { app.repo.setSettings(mapOf("kiosk_demo" to "1")) }
        ui.waitForIdle()
        text("Paga (prova, senza carta)").performClick()
        text("Cassa non attivata: solo consultazione").assertExists()
        text("Il tuo ordine").assertExists()
        // After the refusal, the test waits until the current order's label reads "Ordine 1".
        ui.waitUntil(5_000) { pos.order.value?.label == "Ordine 1" }
    }

    /**
     * Two clocks are moved. ShadowSystemClock moves the elapsed time the kiosk measures, and
     * mainClock lets Compose's timed work run so the change is noticed. After "Sì, continuo", a
     * further 61 s goes back to the welcome screen.
     */
    @Test fun idleWarningThenBackToTheStart() {
        seed()
        start()
        val order = pos.orderId.value!!
        ShadowSystemClock.advanceBy(Duration.ofSeconds(50))
        ui.mainClock.advanceTimeBy(2_000)
        text("Ci sei ancora?").assertExists()
        text("Sì, continuo").performClick()
        ui.onNodeWithText("Ci sei ancora?").assertDoesNotExist()
        ShadowSystemClock.advanceBy(Duration.ofSeconds(61))
        ui.mainClock.advanceTimeBy(2_000)
        text("Tocca per ordinare").assertExists()
        // The abandoned order is gone: the idle loop's next tick may show the welcome screen while the
        // first reset is still deleting it, so wait for the deletion.
        ui.waitUntil(5_000) { runBlocking { dao.order(order).first() } == null }
    }

    /**
     * A fiscal printer stub listens on a local port, and the settings point the till at it. The
     * password is stored hashed, and a 3 500 ms long press on the shop name opens the login. After
     * a wrong password is refused, the test runs the X and Z reports and checks the handoff to
     * MainActivity.
     */
    @Test fun adminLoginReportsAndSettings() {
        val epson = EpsonPrinter().start()
        // fiscal_port takes the stub's bound port, so the reports go to the stub over the socket.
        seed(mapOf("report_password" to PasswordHash.hash("1234"), "fiscal_model" to "epson",
            "fiscal_ip" to "127.0.0.1", "fiscal_port" to "${epson.port}", "kiosk_order_day" to "20260101"))
        // the shop name itself, not the welcome screen's tap target that holds it
        text("Bar Prova")
        // The unmerged tree is used so the long press lands on the name's own node, not on the
        // merged welcome tap target.
        ui.onAllNodesWithText("Bar Prova", useUnmergedTree = true).onFirst().performTouchInput { longClick(durationMillis = 3_500) }
        text("Area riservata").assertExists()
        ui.onNode(hasSetTextAction() and hasText("Password")).performTextInput("0000")
        text("Entra").performClick()
        text("Password non valida").assertExists()
        ui.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement("1234")
        text("Entra").performClick()
        text("Area riservata · versione 0.8.3").assertExists()
        text("Cassa non attivata: solo consultazione").assertExists()
        text("EPSON · 127.0.0.1").assertExists()
        text("Dati di cassa (X)").performClick()
        // The X report goes through the printer stub over the network, hence the longer 30 s wait
        // for a message.
        ui.waitUntil(30_000) { pos.message != null }
        assertEquals("Lettura X: stampa eseguita", pos.message)
        text("Chiusura fiscale (Z)").performClick()
        text("Esegui la chiusura").performClick()
        // The Z report is confirmed by the stub's own counter rather than by the screen.
        ui.waitUntil(30_000) { epson.lastZ == 1 }
        text("Impostazioni e archivi della cassa").performScrollTo().performClick()
        // The settings button starts MainActivity. Robolectric records the started intent, which
        // is read here.
        assertEquals(ComponentName(app, MainActivity::class.java), shadowOf(ui.activity).nextStartedActivity.component)
        ui.onAllNodes(hasScrollAction()).onFirst().performScrollToNode(hasText("Chiudi"))
        text("Chiudi").performClick()
        text("Tocca per ordinare").assertExists()
    }

    /**
     * The lock follows the kiosk_lock setting in both directions while the activity is running:
     * "1" enters lock task and "0" leaves it.
     */
    @Test fun lockTaskWhenSet() {
        seed(mapOf("kiosk_lock" to "1"))
        ui.waitUntil(5_000) { shadowOf(ui.activity).isLockTask }
        runBlocking { app.repo.setSettings(mapOf("kiosk_lock" to "0")) }
        ui.waitUntil(5_000) { !shadowOf(ui.activity).isLockTask }
    }
}
