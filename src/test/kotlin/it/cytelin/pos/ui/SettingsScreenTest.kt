package it.cytelin.pos.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import it.cytelin.pos.core.PasswordHash
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.K
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import stubs.EpsonPrinter
import stubs.PortalStandIn
import stubs.TicketPrinter

@RunWith(RobolectricTestRunner::class)
// The portal stand-in serves TLS with the JDK's own provider.
@ConscryptMode(ConscryptMode.Mode.OFF)
class SettingsScreenTest : ScreenTest() {
    /**
     * Counts the calls of the lock callback passed to SettingsScreen.
     */
    private var locked = 0

    /**
     * The tab, when given, is clicked after the screen is shown.
     */
    private fun settings(tab: String? = null, unlocked: Boolean = false) {
        show { SettingsScreen(it, unlocked) { locked++ } }
        tab?.let { click(it) }
    }

    /**
     * Reads the stored value for a K key. The tests compare it with strings.
     */
    private fun stored(key: String) = vm.settings.value[key]

    private fun save() = click("Salva impostazioni")

    /**
     * Taps the last match, which is the confirmation when a dialog repeats a button's label.
     */
    private fun clickLast(text: String) = tap(ui.onAllNodes(hasText(text)).onLast())

    @Test fun lockedSettingsAskThePasswordUnlessTheSessionIsUnlocked() {
        db { app.repo.setSettings(mapOf(K.REPORT_PASSWORD to PasswordHash.hash("1234"))) }
        settings()
        waitShown("Per modificare le impostazioni è richiesta la password.")
        type("Password", "0000"); click("Sblocca")
        waitShown("Password non valida")
        type("Password", "1234"); click("Sblocca")
        waitShown("Salva impostazioni")
        // "Blocca" calls the callback once and brings back the password prompt.
        click("Blocca")
        assertEquals(1, locked)
        waitShown("Per modificare le impostazioni è richiesta la password.")
    }

    @Test fun sessionOpenedUnlockedSkipsThePassword() {
        db { app.repo.setSettings(mapOf(K.REPORT_PASSWORD to PasswordHash.hash("1234"))) }
        settings(unlocked = true)
        waitShown("Salva impostazioni")
    }

    @Test fun generalSettingsAreSavedFromTheDraft() {
        settings()
        click("Portate sulle ordinazioni")
        type("Numero tavoli della sala", "12")
        // Before saving, the course switch lives only in the draft, so the stored value is still
        // empty.
        assertEquals("", stored(K.COURSES))
        save()
        until("saved") { stored(K.COURSES) == "1" && stored(K.TABLE_COUNT) == "12" }
        assertTrue(vm.settings.value.coursesOn)
    }

    @Test fun ownerPasswordIsStoredHashedAndTurnsTheLocksOn() {
        settings()
        type("Nuova password", "segreta"); type("Ripeti la password", "segreta")
        click("Imposta la password")
        save()
        until("saved") { stored(K.REPORT_PASSWORD).isNotBlank() }
        // The stored value must match "segreta" through PasswordHash but must not contain it as
        // plain text. Setting it also turns on both locks.
        assertTrue(PasswordHash.matches(stored(K.REPORT_PASSWORD), "segreta"))
        assertFalse(stored(K.REPORT_PASSWORD).contains("segreta"))
        assertTrue(vm.settings.value.lockSettings && vm.settings.value.lockReports)
    }

    @Test fun sellerDataAreCheckedAsTheElectronicInvoiceWants() {
        settings("Fatture")
        waitShown("TUA ATTIVITÀ – mancano", substring = true)
        type("Ragione sociale", "Trattoria Da Mario srl")
        type("Partita IVA", "12345678903")
        type("Indirizzo", "Via Roma 1"); type("CAP", "20100"); type("Comune", "Milano")
        // The province is typed in lower case and still counts as complete.
        type("Provincia (2 lettere)", "mi")
        waitShown("Dati completi per la fattura elettronica.")
        // Only the last digit differs from the accepted number, so the rejection rests on the
        // Italian VAT number's check digit.
        type("Partita IVA", "12345678900")
        waitShown("partita IVA 12345678900 non valida", substring = true)
    }

    @Test fun addPrinterThenDeleteIt() {
        settings("Stampanti")
        click("Aggiungi stampante")
        type("Indirizzo IP", "127.0.0.1"); type("Porta", "9101")
        click("Salva")
        // With no name given, the printer is saved as "Cassa" on port 9101.
        until("saved") { vm.printers.value.singleOrNull()?.let { it.name == "Cassa" && it.port == 9101 } == true }
        waitShown("127.0.0.1:9101", substring = true)
        click("Cassa")
        click("Elimina")
        clickLast("Elimina")
        until("deleted") { vm.printers.value.isEmpty() }
    }

    @Test fun centerTakesTheCategoriesChosenForIt() {
        val pizze = Category(code = 1, name = "Pizze", fiscalDeptId = "")
        db { app.repo.dao.upsertCategory(pizze) }
        settings("Stampanti")
        click("Aggiungi centro")
        type("Nome (es. Cucina, Bar, Pizzeria)", "Forno")
        click("Pizze")
        click("Salva")
        until("saved") { vm.centers.value.any { it.name == "Forno" } }
        // single() also checks that exactly one center was created.
        val forno = vm.centers.value.single()
        // The chosen category gets the new center's id.
        until("category assigned") { vm.categories.value.single().centerId == forno.id }
    }

    @Test fun printerTestPageReachesTheTicketPrinter() {
        val printer = TicketPrinter().apply { start() }
        try {
            settings("Stampanti")
            click("Aggiungi stampante")
            type("Indirizzo IP", "127.0.0.1"); type("Porta", printer.port.toString())
            click("Prova di stampa")
            until("printed") { printer.jobs.isNotEmpty() }
            // The job's bytes are read as ISO-8859-1. The message names the printer by its default
            // name "Cassa".
            assertTrue(String(printer.jobs.single(), Charsets.ISO_8859_1).contains("PROVA DI STAMPA"))
            until("message") { vm.message == "Prova inviata a Cassa" }
        } finally { printer.stop() }
    }

    @Test fun fiscalPrinterTestAsksTheEpsonForItsStatus() {
        val epson = EpsonPrinter().start()
        try {
            settings("Stampanti")
            click("Epson")
            type("Indirizzo IP", "127.0.0.1"); type("Porta (80)", epson.port.toString())
            click("Prova collegamento")
            until("answer") { vm.message?.startsWith("Stampante fiscale collegata") == true }
        } finally { epson.stop() }
    }

    @Test fun fiscalPrinterTestWithoutAddressIsRefused() {
        settings("Stampanti")
        click("Epson")
        click("Prova collegamento")
        // Without an IP address, the connection test stops with this message.
        until("message") { vm.message == "Inserire l'indirizzo IP della stampante fiscale" }
    }

    @Test fun kioskOrderNumberRestartsAndKioskSettingsGoToTheDraft() {
        db { app.repo.setSettings(mapOf(K.KIOSK_ORDER_NO to "27")) }
        settings("Kiosk")
        click("Riparti da 1 (adesso)")
        // The restart is written straight away, with no save, and stores "0".
        until("reset") { stored(K.KIOSK_ORDER_NO) == "0" }
        // The kiosk lock switch only takes effect once the draft is saved.
        tap(ui.onAllNodes(isToggleable()).onFirst())   // the first switch of the tab: the kiosk lock
        save()
        until("saved") { vm.settings.value.kioskLock }
    }

    @Test fun activationIsRefusedByThePortalAndTheScreenSaysWhy() {
        PortalStandIn().use { portal ->
            settings("Licenza")
            type("Indirizzo del portale", portal.url)
            type("Codice di attivazione (es. ABCD-EFGH-JKLM)", "abcd-efgh-jklm")
            click("Attiva")
            // The portal refuses the code, and the message shows the code upper-cased.
            waitShown("Codice ABCD-EFGH-JKLM non valido: questo portale non rilascia licenze")
            assertTrue(portal.requests.contains("POST /device/activate"))
            assertFalse(vm.cloud.activated)
            click("Controlla ora")
            waitShown("Cassa non attivata")
        }
    }

    @Test fun activationCodeOfTheWrongLengthIsRefused() {
        settings("Licenza")
        waitShown("Cassa non attivata: solo consultazione")
        type("Indirizzo del portale", "https://127.0.0.1:1")
        type("Codice di attivazione (es. ABCD-EFGH-JKLM)", "ABC")
        click("Attiva")
        // The length rule applies before any portal call is made.
        waitShown("Il codice di attivazione ha 12 caratteri (es. ABCD-EFGH-JKLM)")
    }
}
