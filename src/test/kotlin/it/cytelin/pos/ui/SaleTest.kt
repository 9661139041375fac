/*
 * Runs the whole MainActivity under Robolectric on a till that isn't activated. Sale, table and
 * takeaway actions are checked through the screens. Anything that would record a sale is refused
 * with a read-only message, while rooms, tables and takeaway orders can still be managed. Before
 * each test, a catalog of one 10% VAT rate, department 1 "Bar", category Caffetteria and a
 * 120-cent Espresso is stored through the DAO. The view model is fetched from the activity's
 * ViewModelProvider on each use, and a BeforeClass hook sets MainActivity's static splashShown
 * flag by reflection.
 */
package it.cytelin.pos.ui

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import it.cytelin.pos.MainActivity
import it.cytelin.pos.FreshViewModelFactory
import it.cytelin.pos.PosApp
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.FiscalDept
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.StockLevel
import it.cytelin.pos.data.VatRate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The sale, tables and takeaway screens on the till as it starts: not activated, so read-only. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class SaleTest {
    /**
     * Order 0 puts this rule in place before the activity rule at order 1 launches MainActivity.
     */
    @get:Rule(order = 0) val fresh = FreshViewModelFactory()
    @get:Rule(order = 1) val ui = createAndroidComposeRule<MainActivity>()
    /**
     * This message is expected whenever the unactivated till refuses a sale.
     */
    private val refused = "Cassa non attivata: solo consultazione"
    /**
     * These are getters because ui.activity only exists once the rule has launched the activity.
     */
    private val app get() = ui.activity.application as PosApp
    private val dao get() = app.repo.dao
    /**
     * Returns the PosViewModel kept in the activity's store, creating it on the first call.
     */
    private val vm get() = ViewModelProvider(ui.activity)[PosViewModel::class.java]

    companion object {
        // No splash over the screens under test.
        @JvmStatic @BeforeClass fun noSplash() {
            // setBoolean with a null receiver works only on a static field. isAccessible lets the
            // test write it even though it isn't public.
            MainActivity::class.java.getDeclaredField("splashShown").apply { isAccessible = true }.setBoolean(null, true)
        }
    }

    /**
     * runBlocking returns the last upsert's result, which no test uses.
     */
    @Before fun catalog() = runBlocking {
        val vat = VatRate(rate = 10.0).also { dao.upsertVat(it) }
        val dept = FiscalDept(number = 1, name = "Bar", vatId = vat.id).also { dao.upsertFiscalDept(it) }
        val cat = Category(code = 1, name = "Caffetteria", fiscalDeptId = dept.id).also { dao.upsertCategory(it) }
        dao.upsertProduct(Product(code = 1, name = "Espresso", categoryId = cat.id, price1Cents = 120))
    }

    /**
     * shown waits up to 10 s and gone up to 5 s. Both fail with a timeout instead of returning
     * false.
     */
    private fun shown(text: String) = ui.waitUntil(10_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    private fun gone(text: String) = ui.waitUntil(5_000) { ui.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }
    /**
     * Waits for the text first, then taps the first match, because labels like "Salva" or
     * "Annulla" can appear more than once.
     */
    private fun click(text: String) { shown(text); ui.onAllNodesWithText(text).onFirst().performClick() }
    private fun field(label: String) = ui.onAllNodes(hasSetTextAction() and hasText(label)).onFirst()
    /**
     * Waits until the counter order exists, then reads its lines from the database, not from the
     * screen.
     */
    private fun counterLines(): List<OrderLine> { ui.waitUntil(5_000) { vm.order.value != null }; return runBlocking { dao.linesOf(vm.order.value!!.id) } }

    @Test fun productTapAndDepartmentSaleRefusedOnUnactivatedTill() {
        click("Caffetteria")
        click("Espresso")
        shown(refused)
        assertEquals(emptyList<OrderLine>(), counterLines())
        // department sale on the keypad amount: refused too, the amount stays on the keypad
        click("Reparti")
        // The keypad digits build the display "150", which must still be there after the refused
        // department sale.
        click("1"); click("5"); click("0")
        click("1 Bar")
        shown(refused)
        assertEquals("150", vm.keypad.display)
        assertEquals(emptyList<OrderLine>(), counterLines())
    }

    @Test fun productTileShowsItsStock() {
        val espresso = runBlocking { dao.products().first().first() }
        // The stock level of 37 for the Espresso is expected on its tile.
        runBlocking { dao.upsertStockLevels(listOf(StockLevel(espresso.id, 37.0, 5.0, stockSince = 0, version = 1))) }
        click("Caffetteria")
        shown("Espresso")
        shown("37")
    }

    @Test fun paymentDialogChecksThenLicenceRefusesTheSale() {
        // a bill brought from elsewhere (the data layer, not the till's keys)
        ui.waitUntil(5_000) { vm.order.value != null }
        ui.waitForIdle()
        val order = vm.order.value!!
        runBlocking {
            // 2 × 250 makes 500 cents, which the pay button shows as "€ 5,00".
            dao.insertLine(OrderLine(orderId = order.id, categoryId = "c", fiscalDeptId = "d", description = "Pizza", qty = 2.0, unitCents = 250))
        }
        click("PAGA € 5,00")
        shown("DA PAGARE")
        // "Conferma incasso" stays disabled until something has been paid.
        ui.onNodeWithText("Conferma incasso").assertIsNotEnabled()
        // 10 is more than the 5,00 due. Bancomat is refused for the excess, while Contanti takes
        // it and shows the change.
        field("Importo (vuoto = tutto il residuo)").performTextInput("10")
        click("Bancomat")
        shown("Solo i contanti possono superare l'importo da pagare")
        click("Contanti")
        shown("RESTO")
        shown("SALDATO")
        ui.onNodeWithText("Conferma incasso").assertIsEnabled().performClick()
        shown(refused)
        // the bill stays open and nothing was recorded
        assertEquals(1, counterLines().size)
        assertEquals(null, vm.changeDue)
    }

    @Test fun roomsTablesOpenRenameAndFreeAll() {
        click("Tavoli")
        shown("Gestisci sale")
        click("Gestisci sale")
        click("Aggiungi sala")
        field("Nome (es. Sala interna, Dehors)").performTextInput("Sala")
        // Four tables are expected to give "Tavolo 4" on the map.
        field("Numero di tavoli").performTextReplacement("4")
        click("Salva")
        click("Chiudi")
        shown("Tavolo 4")
        // a second room on the same numbers is refused
        click("Gestisci sale"); click("Aggiungi sala")
        field("Nome (es. Sala interna, Dehors)").performTextInput("Dehors")
        field("Dal tavolo n.").performTextReplacement("3")
        click("Salva")
        // A room starting at table 3 is refused, and the message names the range 3–12 and the room
        // Sala.
        shown("I tavoli 3–12 si sovrappongono a Sala")
        click("Annulla"); click("Chiudi")
        // open a table: the bill of that table on the sale screen
        click("Tavolo 3")
        ui.waitForIdle()
        // Opening a table switches the current order to the one labelled "Tavolo 3".
        ui.waitUntil(5_000) { vm.order.value?.label == "Tavolo 3" }
        shown("Banco")
        // rename it (long tap), the open bill follows
        click("Tavoli")
        shown("Gestisci sale")
        // A long tap opens the rename dialog. The open bill's label follows the new name.
        ui.onAllNodesWithText("Tavolo 3").onFirst().performTouchInput { longClick() }
        field("Nome").performTextReplacement("Finestra")
        click("OK")
        shown("Finestra")
        ui.waitUntil(5_000) { vm.orders.value.any { it.label == "Finestra" } }
        click("Libera tutti")
        // The button and its confirmation share the label, and the second node confirms.
        ui.onAllNodesWithText("Libera tutti").fetchSemanticsNodes().size.let { assertTrue(it >= 2) }
        ui.onAllNodesWithText("Libera tutti")[1].performClick()
        // Freeing all leaves no open order of type TABLE.
        ui.waitUntil(5_000) { vm.orders.value.none { it.type == "TABLE" } }
    }

    @Test fun takeawayNewOpenAndCancel() {
        click("Asporto")
        shown("Nessun ordine da asporto aperto.")
        click("Nuovo asporto")
        field("Cliente").performTextInput("Mario")
        field("Ora di ritiro (es. 20:30)").performTextInput("20:30")
        click("Crea")
        shown("Asporto Mario")
        click("Asporto")
        shown("Ritiro 20:30")
        ui.onNodeWithText("Mario").performTouchInput { longClick() }
        shown("Annulla ordine")
        // The second "Annulla ordine" node is the confirmation, and it removes the takeaway from
        // the list.
        ui.onAllNodesWithText("Annulla ordine")[1].performClick()
        gone("Ritiro 20:30")
        shown("Nessun ordine da asporto aperto.")
    }
}
