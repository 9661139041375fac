package it.cytelin.pos.ui

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import it.cytelin.pos.PosApp
import it.cytelin.pos.core.PasswordHash
import it.cytelin.pos.data.Invoice
import it.cytelin.pos.data.Payment
import it.cytelin.pos.data.Receipt
import it.cytelin.pos.data.ReceiptLine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import stubs.EpsonPrinter
import stubs.PortalStandIn

/** The documents, reports and stock jobs, through their screens, on a till that isn't activated. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
@ConscryptMode(ConscryptMode.Mode.OFF) // the portal stand-in serves TLS with the JDK's provider
class DocumentsTest {
    /** The compose rule hosts the screens in a bare ComponentActivity, which the app's manifest doesn't list. */
    @get:Rule(order = 0) val host = object : ExternalResource() {
        // Order 0 makes this run before the compose rule at order 1 launches its activity. It also
        // gives the same component a MAIN/LAUNCHER intent filter.
        override fun before() {
            val app = ApplicationProvider.getApplicationContext<PosApp>()
            val host = ComponentName(app, ComponentActivity::class.java)
            shadowOf(app.packageManager).apply {
                addActivityIfNotPresent(host)
                addIntentFilterForActivity(host, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }
    }
    @get:Rule(order = 1) val ui = createComposeRule()

    /**
     * Every view model in these tests is built over this one application, so all of them read and
     * write the same repo and database.
     */
    private val app: PosApp = ApplicationProvider.getApplicationContext()
    /**
     * A getter, so every use reads app.repo.dao at that moment.
     */
    private val dao get() = app.repo.dao
    /**
     * Only fiscal() sets this. In other tests it stays null and stop() does nothing.
     */
    private var printer: EpsonPrinter? = null

    @After fun stop() { printer?.stop() }

    /**
     * All pairs go in one setSettings call, and the test thread blocks until it returns.
     */
    private fun settings(vararg kv: Pair<String, String>) = runBlocking { app.repo.setSettings(kv.toMap()) }

    /**
     * Each call builds a new view model over the shared app. Tests seed their data first and then
     * call this once.
     */
    private fun vm(): PosViewModel = PosViewModel(app)

    /**
     * Waits up to 5000 ms on the compose test clock and lets composition settle before each check.
     * waitUntil throws when time runs out.
     */
    private fun until(what: () -> Boolean) = ui.waitUntil(5_000) { ui.waitForIdle(); what() }

    /**
     * Matches on substring, so "2 validi" also finds a longer label that contains it.
     */
    private fun shows(text: String) = until { ui.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Takes the first editable node whose text contains the label. performTextInput appends, so a
     * filled field needs performTextReplacement instead.
     */
    private fun type(label: String, text: String) =
        ui.onAllNodes(hasSetTextAction() and hasText(label, substring = true)).onFirst().performTextInput(text)

    /** Two receipts of today (one non-fiscal for "Rossi", one fiscal), one line and one payment each. */
    private fun receipts(): List<Receipt> = runBlocking {
        // a has no fiscal number, so it is the non-fiscal receipt, listed under the label "Tavolo
        // 5".
        val a = Receipt(number = 1, totalCents = 350, label = "Tavolo 5")
        // b carries fiscal number 7 and Z number 3. Later tests expect the screens to show these
        // as 0003-0007.
        val b = Receipt(number = 2, totalCents = 1200, label = "Rossi", fiscalNumber = "7", zNumber = "3")
        // The semicolon in "Pizza; margherita" is what the CSV check relies on, since the report
        // quotes any field containing its separator.
        for ((r, desc) in listOf(a to "Caffè", b to "Pizza; margherita")) {
            dao.insertReceipt(r)
            // Each line total equals its receipt total, so the 10% VAT summary and the report sum
            // to 350 + 1200 = 1550 cents.
            dao.insertReceiptLines(listOf(ReceiptLine(receiptId = r.id, position = 0, categoryId = "c", categoryName = "Bar",
                fiscalDeptNumber = 1, fiscalDeptName = "Reparto 1", description = desc, qty = 1.0, unitCents = r.totalCents,
                discountCents = 0, totalCents = r.totalCents, vatRate = 10.0)))
            // Receipt 1 is paid in Contanti and receipt 2 by Carta, which gives the report's
            // payment split of Carta 1200 and Contanti 350.
            dao.insertPayments(listOf(Payment(receiptId = r.id, method = if (r.number == 1) "Contanti" else "Carta", amountCents = r.totalCents)))
        }
        // The ids were already used by the lines and payments above, so callers can match rows by
        // a.id or b.id.
        listOf(a, b)
    }

    /**
     * Both receipts fall in today's range, so "Ieri" empties the list and "Oggi" brings them back.
     * A search for "Rossi" then keeps only receipt 2.
     */
    @Test fun receiptsByPeriodSearchDetailAndNote() {
        val (a, _) = receipts()
        val vm = vm()
        ui.setContent { DocumentsScreen(vm) }
        shows("2 validi")
        ui.onNodeWithText("Ieri").performClick()
        shows("Nessun documento nel periodo scelto.")
        ui.onNodeWithText("Oggi").performClick()
        shows("N. 1")
        type("Cerca", "Rossi")
        // Waits for "N. 1" to disappear, because only receipt 2 carries the label "Rossi".
        until { ui.onAllNodesWithText("N. 1").fetchSemanticsNodes().isEmpty() }
        shows("1 validi")
        // Replaces the search text with nothing. Typing would append to "Rossi" instead of
        // clearing it.
        ui.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement("")
        shows("Tavolo 5")
        ui.onNodeWithText("Tavolo 5").performClick()
        shows("Scontrino n. 1")
        shows("IVA 10%: imponibile")
        ui.onNodeWithText("Aggiungi nota").performClick()
        type("Nota", "consegna domani")
        ui.onNodeWithText("Salva").performClick()
        // The note is checked in the database, not on screen, so this proves the save was stored.
        until { runBlocking { dao.receiptByNumber(1)?.note } == "consegna domani" }
        // The detail opened by tapping "Tavolo 5" must be receipt a.
        assertEquals(a.id, vm.docDetail?.receipt?.id)
    }

    @Test fun courtesyCodeOpensTheReceipt() {
        receipts()
        val vm = vm()
        ui.setContent { DocumentsScreen(vm) }
        shows("2 validi")
        // Outside the period shown, the code still finds its receipt.
        ui.onNodeWithText("Ieri").performClick()
        shows("Nessun documento")
        // The list is on "Ieri" and shows nothing, yet typing the code still offers receipt 2.
        type("Cerca", "00000002")
        ui.onNodeWithText("Apri lo scontrino n. 2", substring = true).performClick()
        // The fiscal receipt's detail joins the Z number 3 and the fiscal number 7 from b as
        // 0003-0007.
        shows("Documento commerciale 0003-0007")
        // Scanned on the documents page, a code opens its receipt too.
        ui.onNodeWithText("Chiudi").performClick()
        // The detail is closed first, so the scan below has to open receipt 1 on its own.
        until { vm.docDetail == null }
        // scanBarcode is expected to accept this code and open receipt 1.
        assertTrue(vm.scanBarcode("*00000001*"))
        shows("Scontrino n. 1")
    }

    private fun fiscal(): EpsonPrinter = EpsonPrinter().start().also {
        printer = it
        settings("fiscal_model" to "epson", "fiscal_ip" to "127.0.0.1", "fiscal_port" to "${it.port}")
    }

    @Test fun fiscalXAndZReportsReachThePrinter() {
        val p = fiscal()
        val vm = vm()
        // The settings reach the view model through a flow, so the test waits for fiscalOn before
        // showing the screen.
        until { vm.settings.value.fiscalOn }
        ui.setContent { DocumentsScreen(vm) }
        ui.onNodeWithText("Lettura X").performClick()
        until { vm.message == "Lettura X: stampa eseguita" }
        assertEquals(0, p.lastZ)
        ui.onNodeWithText("Chiusura Z").performClick()
        // "Chiusura Z" first asks for confirmation, and nothing reaches the printer until "Esegui
        // chiusura" is pressed.
        shows("Eseguire la chiusura fiscale (Z)")
        ui.onNodeWithText("Esegui chiusura").performClick()
        until { vm.message == "Chiusura Z: stampa eseguita" }
        assertEquals(1, p.lastZ)
    }

    /** The fiscal receipt (Rossi, 0003-0007) open on the documents screen, the Epson stand-in as the fiscal printer. */
    private fun fiscalReceiptOpen(): PosViewModel {
        // The printer and its settings come first, then the receipts, then the view model. Tapping
        // "Rossi" opens fiscal receipt b, and the reprint button confirms the printer is in use.
        fiscal()
        receipts()
        val vm = vm()
        until { vm.settings.value.fiscalOn }
        ui.setContent { DocumentsScreen(vm) }
        ui.onNodeWithText("Rossi").performClick()
        shows("Ristampa ricevuta 0003-0007")
        return vm
    }

    @Test fun voidWithAReferenceThePrinterNeverIssuedIsRefused() {
        val vm = fiscalReceiptOpen()
        // Takes the first "Annulla" node, since the label may appear more than once.
        ui.onAllNodesWithText("Annulla").onFirst().performClick()
        shows("La stampante emetterà il documento di annullo")
        ui.onNodeWithText("Annulla scontrino").performClick()
        until { vm.message?.startsWith("Annullo non riuscito") == true }
        assertEquals(false, runBlocking { dao.receiptByNumber(2)!! }.voided)
    }

    @Test fun reprintOnTheFiscalPrinterFitsItsWidth() {
        fiscalReceiptOpen()
        val p = printer!!
        ui.onNodeWithText("Ristampa ricevuta 0003-0007").performClick()
        // Both reads lock on p. The copy from toList is taken under that lock and checked
        // afterwards.
        until { synchronized(p) { p.printed.isNotEmpty() } }
        val lines = synchronized(p) { p.printed.toList() }
        // Expects a line that starts with the item text and ends with 12,00, which is 1200 cents
        // with a decimal comma. On failure the message shows every printed line.
        assertTrue(lines.joinToString("\n"), lines.any { it.startsWith("Pizza; margherita") && it.trimEnd().endsWith("12,00") })
    }

    @Test fun customerSavedThenEdited() {
        val vm = vm()
        ui.setContent { DocumentsScreen(vm) }
        ui.onNodeWithText("Clienti").performClick()
        ui.onNodeWithText("Nuovo cliente").performClick()
        type("Ragione sociale", "Bar Sport")
        // The VAT number is typed with spaces and an "it" prefix, and it is expected to be stored
        // as 01234567890.
        type("Partita IVA", " it 01234 567890 ")
        ui.onNodeWithText("Salva").performClick()
        shows("P. IVA 01234567890")
        val saved = runBlocking { dao.customers().first().single() }
        assertEquals("01234567890", saved.vatNumber)
        // A saved customer is marked dirty.
        assertTrue(saved.dirty)
        ui.onNodeWithText("Bar Sport").performClick()
        type("Città", "Roma")
        ui.onNodeWithText("Salva").performClick()
        // single() also checks that editing changed the existing customer and did not add a second
        // one.
        until { runBlocking { dao.customers().first().single() }.town == "Roma" }
        shows("Roma")
    }

    @Test fun invoicesMarkedSent() {
        // The invoice is inserted with no sent time, so the list shows it as "Locale" until it is
        // marked.
        val inv = Invoice(type = "TD01", year = 2025, series = "", seq = 1, number = "1/2025", customerName = "Bar Sport",
            netCents = 1000, vatCents = 220, totalCents = 1220, sendSeq = 1, fileName = "IT1.xml", xml = "<x/>")
        runBlocking { dao.insertInvoice(inv) }
        val vm = vm()
        ui.setContent { DocumentsScreen(vm) }
        ui.onNodeWithText("Fatture").performClick()
        shows("1/2025")
        shows("Locale")
        // Toggling the first toggleable node selects the invoice, and the button count becomes 1.
        ui.onAllNodes(androidx.compose.ui.test.isToggleable()).onFirst().performClick()
        ui.onNodeWithText("Segna inviate (1)").performClick()
        shows("Inviata al SDI")
        // Marking stores a sent time on the invoice row.
        assertNotNull(runBlocking { dao.invoice(inv.id)!! }.sentAt)
    }

    @Test fun reportsGateThenSumsAndCsv() {
        receipts()
        // Only the hash of "1234" is stored. Once the view model sees it, the reports screen
        // starts locked.
        settings("report_password" to PasswordHash.hash("1234"))
        val vm = vm()
        until { vm.settings.value.lockReports }
        ui.setContent { ReportsScreen(vm) }
        type("Password", "9999")
        ui.onNodeWithText("Sblocca").performClick()
        shows("Password non valida")
        PortalStandIn().use { portal ->
            app.cloud.url = portal.url
            ui.onNodeWithText("Password dimenticata", substring = true).performClick()
            type("Email", "titolare@example.com")
            type("Password dell'account", "segreta")
            ui.onNodeWithText("Sblocca con l'account").performClick()
            shows("Accesso negato a titolare@example.com")
            assertTrue(portal.requests.any { it.startsWith("POST /device/login") })
        }
        assertEquals(false, vm.unlocked)
        // Here hasText matches the whole text exactly, so the field "Password dell'account" is not
        // picked.
        ui.onAllNodes(hasSetTextAction() and hasText("Password")).onFirst().performTextReplacement("1234")
        ui.onNodeWithText("Sblocca").performClick()
        shows("2 scontrini")
        // 15,50 is the sum of both receipts, 350 + 1200 = 1550 cents.
        shows("15,50")
        val r = vm.report!!
        // byPayment lists Carta before Contanti.
        assertEquals(listOf("Carta" to 1200L, "Contanti" to 350L), r.byPayment.map { it.name to it.total })
        assertEquals(1550L, r.vat.sumOf { it.gross })
        // Rows end in CRLF and fields are split by semicolons. The product row quotes its
        // description, which contains a semicolon, and gives quantity 1 and amount 12,00.
        val csv = vm.reportCsv().split("\r\n")
        assertEquals("Sezione;Voce;Quantità;Importo", csv[0])
        assertTrue(csv.contains("Prodotto;\"Pizza; margherita\";1;12,00"))
    }

    @Test fun clearingReceiptsEmptiesTheReport() {
        receipts()
        val vm = vm()
        ui.setContent { ReportsScreen(vm) }
        shows("2 scontrini")
        ui.onNodeWithText("Azzera incassi").performClick()
        // The second "Azzera" confirms the clearing.
        ui.onNodeWithText("Azzera").performClick()
        shows("Nessun incasso nel periodo selezionato.")
        // The range 0 to Long.MAX_VALUE covers every time, so no valid receipt is left anywhere.
        assertEquals(0, runBlocking { dao.validReceipts(0, Long.MAX_VALUE) }.size)
    }

    /**
     * On a till that isn't activated, the stock screen shows both portal messages. A refresh ends
     * with nothing loaded once stockBusy drops.
     */
    @Test fun stockAnswersAsTheRefusingPortalMakesIt() {
        val vm = vm()
        ui.setContent { StockScreen(vm) }
        shows("Cassa non attiva sul portale")
        shows("Magazzino non letto dal portale")
        ui.onNodeWithText("Aggiorna").performClick()
        until { !vm.stockBusy }
        assertEquals(null, vm.stockOverview)
    }

    @Test fun periodLabels() {
        val vm = vm()
        // rangeFor and dayFmt come from this package. "Oggi" keeps its name, yesterday shows as
        // one date, and seven days show as "dal … al …" with both ends formatted.
        val (t0, t1) = rangeFor("Oggi")
        assertEquals("Oggi", vm.periodLabel(t0, t1))
        val (y0, y1) = rangeFor("Ieri")
        assertEquals(dayFmt.format(java.util.Date(y0)), vm.periodLabel(y0, y1))
        val (w0, w1) = rangeFor("7 giorni")
        assertEquals("dal ${dayFmt.format(java.util.Date(w0))} al ${dayFmt.format(java.util.Date(w1))}", vm.periodLabel(w0, w1))
    }
}
