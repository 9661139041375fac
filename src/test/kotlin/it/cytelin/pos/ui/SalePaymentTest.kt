package it.cytelin.pos.ui

import android.os.Looper
import it.cytelin.pos.PosApp
import it.cytelin.pos.core.FiscalItem
import it.cytelin.pos.core.FiscalSubtotal
import it.cytelin.pos.data.Category
import it.cytelin.pos.data.Center
import it.cytelin.pos.data.FiscalDept
import it.cytelin.pos.data.NetPrinter
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.SUBTOTAL_ID
import it.cytelin.pos.data.VatRate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.EpsonPrinter
import stubs.TicketPrinter

/**
 * The payment path at its parts, below the licence check of pay(): kitchen tickets to the center's
 * network printer, the fiscal document on the Epson printer, the order closed into a receipt.
 */
@RunWith(RobolectricTestRunner::class)
class SalePaymentTest {
    private val kitchen = TicketPrinter().apply { start() }
    private val epson = EpsonPrinter().start()
    private val app = RuntimeEnvironment.getApplication() as PosApp
    private val repo = app.repo
    private val dao = repo.dao

    @After fun stop() { kitchen.stop(); epson.stop() }

    /** Lets the view model's flows catch up with the database. */
    private fun until(what: String, ok: () -> Boolean) {
        // Idles the main looper up to 500 times with 10 ms sleeps, about 5 seconds in all. It
        // returns as soon as ok holds and otherwise fails, naming what it waited for.
        repeat(500) { shadowOf(Looper.getMainLooper()).idle(); if (ok()) return; Thread.sleep(10) }
        error("timeout: $what")
    }

    @Test fun kitchenTicketsThenFiscalReceiptThenOrderClosed() {
        val order = runBlocking {
            repo.setSettings(mapOf("fiscal_model" to "epson", "fiscal_ip" to "127.0.0.1", "fiscal_port" to "${epson.port}"))
            // The chain printer, center, category and product is what routes Margherita to the
            // kitchen printer. FiscalDept number 2 is what the fiscal document carries.
            val np = NetPrinter(name = "Cucina", ip = "127.0.0.1", port = kitchen.port).also { dao.upsertPrinter(it) }
            val center = Center(name = "Cucina", printerId = np.id).also { dao.upsertCenter(it) }
            val vat = VatRate(rate = 10.0).also { dao.upsertVat(it) }
            val dept = FiscalDept(number = 2, name = "Cucina", vatId = vat.id).also { dao.upsertFiscalDept(it) }
            val cat = Category(code = 1, name = "Pizze", fiscalDeptId = dept.id, centerId = center.id).also { dao.upsertCategory(it) }
            val p = Product(code = 1, name = "Margherita", categoryId = cat.id, price1Cents = 800).also { dao.upsertProduct(it) }
            val o = repo.counterOrder()
            // Two at 800 cents make a 1600 line. Its note should reach the kitchen ticket.
            dao.insertLine(OrderLine(orderId = o.id, productId = p.id, categoryId = cat.id, fiscalDeptId = dept.id,
                description = "Margherita", qty = 2.0, unitCents = 800, vatRate = 10.0, note = "ben cotta"))
            // The subtotal line has no department and a 100-cent discount, so 1600 − 100 = 1500 is
            // due.
            dao.insertLine(OrderLine(orderId = o.id, categoryId = SUBTOTAL_ID, fiscalDeptId = "", description = "SUBTOTALE",
                unitCents = 0, discountCents = 100))
            o
        }
        val vm = PosViewModel(app)
        // The view model reads the catalog and settings through flows, so everything the steps
        // below use must have arrived first.
        until("catalog") { vm.centers.value.isNotEmpty() && vm.printers.value.isNotEmpty() && vm.fiscalDepts.value.isNotEmpty() &&
            vm.categories.value.isNotEmpty() && vm.settings.value.fiscalOn }
        runBlocking {
            val lines = dao.linesOf(order.id)
            // kitchen: one ticket for the center, only for lines not yet sent; the subtotal is no dish
            vm.sendKitchen(order, lines)
            until("kitchen ticket") { kitchen.jobs.isNotEmpty() }
            // The ticket bytes are read as ASCII. The center name shows up upper-cased as
            // "CUCINA".
            val ticket = String(kitchen.jobs.single(), Charsets.US_ASCII)
            assertTrue(ticket, "CUCINA" in ticket && "2 x Margherita" in ticket && "> ben cotta" in ticket && "SUBTOTALE" !in ticket)
            // After sending, the product line is marked as sent to the kitchen.
            assertTrue(dao.linesOf(order.id).first { it.productId != null }.sentToKitchen)
            // A second send with fresh lines finds nothing unsent, so the job count stays 1.
            vm.sendKitchen(order, dao.linesOf(order.id))
            assertEquals(1, kitchen.jobs.size)

            // fiscal document: items with their department number, the subtotal discount, cash with the change
            val legs = listOf("Contanti" to 1500L)
            // Cash of 1500 plus 500 in change is expected to give a single payment of 2000 on the
            // document.
            val doc = vm.fiscalDocOf(lines, legs, 500, 1)
            // The item carries department number 2, not the department's id. The subtotal discount
            // becomes FiscalSubtotal(100).
            assertEquals(listOf(FiscalItem("Margherita", 2.0, 800, 2, 0, false, 10.0), FiscalSubtotal(100)), doc.items)
            assertEquals(2000L, doc.payments.single().amountCents)
            val reply = vm.fiscalDevice("epson", "127.0.0.1", epson.port).receipt(doc)
            // fiscalError gives null for a successful reply.
            assertEquals(null, vm.fiscalError(reply))
            assertEquals(1500L, epson.receipts[1 to 1])

            // the order closed into a receipt with the printer's numbers; the counter order is emptied
            val r = reply.getOrThrow()
            // The fiscal and Z numbers come from the printer's reply. The lambda lets the view
            // model build the receipt lines from the order lines.
            val receipt = repo.closeOrder(order, 1500, 100, 500, legs, r.receiptNumber, r.zNumber) { vm.receiptLinesOf(lines, it) }
            assertEquals("1" to "1", receipt.fiscalNumber to receipt.zNumber)
            val rl = dao.receiptLines(receipt.id)
            // The receipt keeps 2 × 800 = 1600 for Margherita and stores the subtotal as −100.
            assertEquals(listOf("Margherita" to 1600L, "SUBTOTALE" to -100L), rl.map { it.description to it.totalCents })
            // The receipt line keeps a copy of the category name and the department number.
            assertEquals("Pizze" to 2, rl[0].categoryName to rl[0].fiscalDeptNumber)
            assertEquals(listOf("Contanti" to 1500L), dao.payments(receipt.id).map { it.method to it.amountCents })
            // Closing empties the counter order of its lines.
            assertTrue(dao.linesOf(order.id).isEmpty())
        }
    }

    @Test fun fiscalPrinterRefusalIsReported() {
        epson.paperOut = true
        val vm = PosViewModel(app)
        val doc = vm.fiscalDocOf(listOf(OrderLine(orderId = "o", categoryId = "c", fiscalDeptId = "d", description = "Acqua",
            unitCents = 100)), listOf("Bancomat" to 100L), 0, 1)
        val reply = runBlocking { vm.fiscalDevice("epson", "127.0.0.1", epson.port).receipt(doc) }
        assertFalse(vm.fiscalError(reply).isNullOrBlank())
        assertTrue(epson.receipts.isEmpty())
    }
}
