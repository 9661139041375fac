/*
 * Tests CatalogScreen through the ScreenTest helpers: show, click, type, waitShown, until and db.
 * Each test seeds a VAT rate and a department, plus any categories or products, through the DAO.
 * It then opens a tab, fills or taps the form, and reads the rows back from the DAO and the view
 * model flows. Saved and deleted rows must carry dirty, and deletes leave the row with deleted
 * set. Bad input must show its message and write nothing. Shared records open read-only.
 */
package it.cytelin.pos.ui

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.FiscalDept
import it.cytelin.pos.data.K
import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.VatRate
import kotlinx.coroutines.flow.first
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogScreenTest : ScreenTest() {
    /**
     * The ids come from the constructor defaults. Tests refer to them through these values, and
     * dept points at vat.id.
     */
    private val vat = VatRate(rate = 10.0, description = "Aliquota ridotta")
    private val dept = FiscalDept(number = 1, name = "Cucina", vatId = vat.id)

    /** Records already in the database when the screen opens. */
    private fun seed(vararg cats: Category, products: List<Product> = emptyList()) = db {
        val dao = app.repo.dao
        dao.upsertVat(vat); dao.upsertFiscalDept(dept)
        cats.forEach { dao.upsertCategory(it) }
        products.forEach { dao.upsertProduct(it) }
    }

    private fun catalog(tab: String? = null) {
        show { CatalogScreen(it) }
        tab?.let { click(it) }
    }

    /**
     * Confirming a delete shows a second "Elimina". The last node is the confirm button, not the
     * one that opened the dialog.
     */
    private fun clickLast(text: String) = tap(ui.onAllNodes(hasText(text)).onLast())

    /**
     * These read the stored rows straight from the DAO flows, independent of what the screen
     * shows.
     */
    private fun categories() = db { vm.dao.categories().first() }
    private fun products() = db { vm.dao.products().first() }

    @Test fun addCategory_savesItWithTheDepartmentAndMarksItForSync() {
        seed(); catalog()
        waitShown("Aggiungi categoria")
        // The test waits for the departments so the new category is saved with dept.id.
        until("dept loaded") { vm.fiscalDepts.value.isNotEmpty() }
        click("Aggiungi categoria")
        type("Nome", "Pizze")
        click("Salva")
        waitShown("Pizze")
        val c = categories().single()
        assertEquals("Pizze", c.name)
        assertEquals(dept.id, c.fiscalDeptId)
        assertTrue(c.dirty)
    }

    @Test fun categoryWithoutNameOrCodeIsRefused() {
        seed(); catalog()
        until("dept loaded") { vm.fiscalDepts.value.isNotEmpty() }
        click("Aggiungi categoria")
        click("Salva")
        waitShown("Inserire il nome della categoria")
        // Clearing Codice to empty gives the number error, and still no category is stored.
        type("Nome", "Bibite"); type("Codice", "")
        click("Salva")
        waitShown("Il codice è un numero")
        assertTrue(categories().isEmpty())
    }

    @Test fun addProduct_savesPricesAndTheSaleScreenSeesIt() {
        val cat = Category(code = 1, name = "Pizze", fiscalDeptId = dept.id)
        seed(cat); catalog("Prodotti")
        until("category loaded") { vm.categories.value.isNotEmpty() }
        click("Aggiungi prodotto")
        type("Nome", "Margherita")
        // "6,50" uses the comma decimal and is stored as 650 cents.
        type("Prezzo Listino 1", "6,50")
        click("Salva")
        waitShown("Margherita")
        val p = products().single()
        assertEquals(cat.id, p.categoryId)
        assertEquals(650L, p.price1Cents)
        assertTrue(p.dirty)
        // The product must also reach the view model's products flow that the sale screen uses.
        until("sale flow") { vm.products.value.any { it.name == "Margherita" } }
    }

    @Test fun productPriceThatIsNotAnAmountIsRefused() {
        val cat = Category(code = 1, name = "Pizze", fiscalDeptId = dept.id)
        seed(cat); catalog("Prodotti")
        until("category loaded") { vm.categories.value.isNotEmpty() }
        click("Aggiungi prodotto")
        type("Nome", "Diavola")
        type("Prezzo Listino 1", "sei euro")
        click("Salva")
        waitShown("Prezzo non valido")
        assertTrue(products().isEmpty())
    }

    @Test fun editAndDeleteProduct() {
        val cat = Category(code = 1, name = "Pizze", fiscalDeptId = dept.id)
        // Seeded with dirty = false, so the dirty flag checked after the delete comes from the
        // screen's own writes.
        val p = Product(code = 1, name = "Margherita", categoryId = cat.id, price1Cents = 600, dirty = false)
        seed(cat, products = listOf(p)); catalog("Prodotti")
        waitShown("Margherita")
        click("Margherita")
        // "7" with no decimals is saved as 700 cents.
        type("Prezzo Listino 1", "7")
        click("Salva")
        until("price saved") { products().single().price1Cents == 700L }

        click("Margherita")
        click("Elimina")
        clickLast("Elimina")
        until("row gone") { !shown("Margherita") }
        val gone = products().single()
        // The delete keeps the row, with deleted and dirty both set.
        assertTrue(gone.deleted && gone.dirty)
    }

    @Test fun sharedProductOpensReadOnly() {
        val cat = Category(code = 1, name = "Pizze", fiscalDeptId = dept.id)
        // A shared product opens with SHARED_MSG and neither Elimina nor Salva.
        val p = Product(code = 1, name = "Capricciosa", categoryId = cat.id, shared = true)
        seed(cat, products = listOf(p)); catalog("Prodotti")
        waitShown("Capricciosa")
        click("Capricciosa")
        waitShown(SHARED_MSG)
        assertFalse(shown("Elimina"))
        assertFalse(shown("Salva"))
    }

    @Test fun soldOutTodayGoesToTheKioskSetting() {
        val cat = Category(code = 1, name = "Pizze", fiscalDeptId = dept.id)
        val p = Product(code = 1, name = "Marinara", categoryId = cat.id)
        seed(cat, products = listOf(p)); catalog("Prodotti")
        waitShown("Marinara")
        click("Marinara")
        click("Esaurito oggi")
        // "Esaurito oggi" appends the product id after a "|" to the KIOSK_SOLD_OUT setting.
        until("sold out") { vm.settings.value[K.KIOSK_SOLD_OUT].endsWith("|${p.id}") }
    }

    @Test fun deleteCategory() {
        val cat = Category(code = 1, name = "Dolci", fiscalDeptId = dept.id)
        seed(cat); catalog()
        waitShown("Dolci")
        click("Dolci")
        click("Elimina")
        clickLast("Elimina")
        until("row gone") { !shown("Dolci") }
        assertTrue(categories().single().let { it.deleted && it.dirty })
    }

    @Test fun allCategoriesOnTheKioskAndNone() {
        seed(Category(code = 1, name = "A", fiscalDeptId = dept.id), Category(code = 2, name = "B", fiscalDeptId = dept.id)); catalog()
        waitShown("B")
        click("Tutte sul totem")
        // The switch must reach both the stored rows and the view model's categories flow.
        until("all on") { categories().all { it.kioskVisible } && vm.categories.value.all { it.kioskVisible } }
        click("Nessuna")
        until("none") { categories().none { it.kioskVisible } }
    }

    @Test fun addDepartmentAndSharedDepartmentKeepsNumberAndVat() {
        seed(Category(code = 1, name = "Condivisa", fiscalDeptId = dept.id, shared = true)); catalog("Reparti")
        waitShown("Cucina")
        click("Aggiungi reparto")
        waitShown("Numeri uguali a quelli programmati sulla stampante fiscale")
        type("Nome", "Bar")
        click("Salva")
        waitShown("Bar")
        val bar = db { vm.dao.fiscalDepts().first() }.single { it.name == "Bar" }
        // Cucina already holds number 1, so the new department takes 2.
        assertEquals(2, bar.number)
        // a new department takes the first VAT rate of the list
        assertEquals(db { vm.dao.vatRates().first() }.first { !it.deleted }.id, bar.vatId)

        click("Cucina")
        // Cucina is the department of the shared category, so it opens with SHARED_DEPT_MSG.
        waitShown(SHARED_DEPT_MSG)
    }

    @Test fun addVatRate() {
        seed(); catalog("IVA")
        waitShown("Aliquota ridotta")
        click("Aggiungi aliquota")
        click("Salva")
        // Saving with the rate empty is refused with this hint. The filled form is then saved with
        // dirty set.
        waitShown("Inserire l'aliquota (es. 22 oppure 0 con la natura)")
        type("Aliquota %", "22")
        type("Descrizione", "Ordinaria")
        click("Salva")
        waitShown("Ordinaria")
        assertTrue(db { vm.dao.vatRates().first() }.any { it.rate == 22.0 && it.description == "Ordinaria" && it.dirty })
    }

    @Test fun menuOpensAsDraftWithItsSteps() {
        val cat = Category(code = 1, name = "Panini", fiscalDeptId = dept.id)
        val p = Product(code = 1, name = "Hamburger", categoryId = cat.id)
        val m = Menu(name = "Menu pranzo", slots = """[{"name":"Panino","required":true,"choices":[{"productId":"${p.id}"}]}]""")
        seed(cat, products = listOf(p))
        // Menus come from the front office: no DAO write, so the row goes in as sync would.
        app.repo.database.openHelper.writableDatabase.execSQL(
            "INSERT INTO menus (id, name, discount1Cents, discount2Cents, discount3Cents, slots, position, updatedAt, deleted, dirty, version) VALUES (?, ?, 0, 0, 0, ?, 0, 0, 0, 0, 0)",
            arrayOf(m.id, m.name, m.slots))
        catalog("Menu")
        waitShown("Menu pranzo")
        click("Menu pranzo")
        // Tapping a menu makes it the view model's menuDraft, and Annulla clears it back to null.
        assertEquals(m.id, vm.menuDraft?.id)
        waitShown("Panino (obbligatorio)")
        assertTrue(shown("Hamburger"))
        click("Annulla")
        assertEquals(null, vm.menuDraft)
    }
}
