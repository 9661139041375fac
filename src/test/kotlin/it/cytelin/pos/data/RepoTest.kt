/*
 * Runs Repo and its dao against a fresh database in every test. open deletes esys.db, creates
 * PosDb and builds Repo with CounterFloors, and close shuts the database afterwards. The tests
 * follow orders from tables or takeaway through quotas to closed receipts, invoices numbered from
 * adopted counters, and stock levels and outgoing moves. They also cover catalog and settings
 * upserts, and the sync paths: dirty documents, SyncStore push and apply, and document import by
 * revision. Flows are read with first(), so each check sees the state left by the writes before
 * it.
 */
package it.cytelin.pos.data

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** Repo and PosDao_Impl on the real database PosDb.create opens. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class RepoTest {
    private lateinit var db: PosDb
    private lateinit var repo: Repo
    /**
     * Read through repo so assertions use the same dao that Repo writes with.
     */
    private val dao get() = repo.dao

    @Before fun open() {
        val ctx: Context = RuntimeEnvironment.getApplication()
        // Removes any file left by an earlier test, so counters, seeds and rows start empty.
        ctx.deleteDatabase("esys.db")
        db = PosDb.create(ctx)
        repo = Repo(db, CounterFloors(ctx))
    }

    @After fun close() = db.close()

    /**
     * Order line builder; product p1 by default. Passing pid = null gives a line without a
     * product, which openStockLines leaves out.
     */
    private fun line(orderId: String, cents: Long, pid: String? = "p1", qty: Double = 1.0) = OrderLine(
        orderId = orderId, productId = pid, categoryId = "c1", fiscalDeptId = "d1", description = "Pizza",
        qty = qty, unitCents = cents)

    /**
     * Receipt line builder with no discount and totalCents equal to unitCents, whatever the qty,
     * so report sums equal the cents given. position orders lines within a receipt.
     */
    private fun rline(rid: String, pos: Int, desc: String, cents: Long, pid: String? = null, qty: Double = 1.0) =
        ReceiptLine(receiptId = rid, position = pos, productId = pid, categoryId = "c1", categoryName = "Pizze",
            fiscalDeptNumber = 1, fiscalDeptName = "Rep 1", description = desc, qty = qty, unitCents = cents,
            discountCents = 0, totalCents = cents, vatRate = 10.0)

    @Test fun firstSetupSeedsVatRatesAndSettingsOnce() = runBlocking {
        repo.seedIfEmpty()
        repo.seedIfEmpty()   // recorded: nothing seeded again
        // Sorted here because vatRates emits the rates in descending order, as the catalog test
        // shows.
        assertEquals(listOf(0.0, 4.0, 5.0, 10.0, 22.0), dao.vatRates().first().map { it.rate }.sorted())
        assertEquals("risto", repo.settings.first()["mode"])
    }

    @Test fun orderWithLinesAndQuotasPaidThenClosed() = runBlocking {
        val table = DiningTable(number = 5, name = "T5").also { dao.upsertTable(it) }
        val order = repo.orderForTable(table)
        // Asking again for the same table returns the open order instead of creating a second one.
        assertEquals(order.id, repo.orderForTable(table).id)
        dao.insertLine(line(order.id, 500))
        dao.insertLine(line(order.id, 300))
        dao.insertQuotas(listOf(OrderQuota(orderId = order.id, name = "A", position = 0, amountCents = 400),
            OrderQuota(orderId = order.id, name = "B", position = 1, amountCents = 400)))
        assertEquals(listOf(500L, 300L), dao.linesOf(order.id).map { it.unitCents })
        val quotas = dao.quotas(order.id).first()
        assertEquals(listOf("A", "B"), quotas.map { it.name })

        // The lambda gets the id of the receipt being created and returns its lines. Paying quota
        // A must store that receipt and link the quota to it.
        val r1 = repo.payQuotas(order, listOf(quotas[0]), 400, 0, listOf("CASH" to 400L), "T5 A", "", "", false) { rid ->
            listOf(rline(rid, 0, "Quota A", 400))
        }
        val paid = dao.quotas(order.id).first()
        assertTrue(paid[0].paid)
        assertEquals(r1.id, paid[0].receiptId)
        assertFalse(paid[1].paid)
        // paidLinesOfOrder lists the receipt lines already paid against the still-open order.
        assertEquals(listOf("Quota A"), dao.paidLinesOfOrder(order.id).first().map { it.description })

        val r2 = repo.closeOrder(order, 400, 0, 0, listOf("CARD" to 400L)) { rid -> listOf(rline(rid, 0, "Quota B", 400)) }
        // Quota receipts and closing receipts share one sequence, so the close takes the next
        // number.
        assertEquals(r1.number + 1, r2.number)
        // Closing removes the table's order together with its lines and quotas.
        assertNull(dao.orderOfTable(table.id))
        assertTrue(dao.linesOf(order.id).isEmpty())
        assertTrue(dao.quotas(order.id).first().isEmpty())
        // receipts of the closed order are detached from it
        assertTrue(dao.paidLinesOfOrder(order.id).first().isEmpty())

        // the counter order is reset, not deleted
        val counter = repo.counterOrder()
        // Covers, cover counts and a note are filled in so the reset has something to clear.
        dao.updateOrder(counter.copy(covers = 3, coverCounts = "m:3", receiptNote = "x"))
        repo.cancelOrder(dao.counterOrder()!!)
        val reset = dao.counterOrder()!!
        // The same id proves cancelling the counter order resets it in place.
        assertEquals(counter.id, reset.id)
        assertEquals(listOf(0, "", ""), listOf(reset.covers, reset.coverCounts, reset.receiptNote))
    }

    @Test fun moveOrderCarriesLinesAndCovers() = runBlocking {
        // Source has 2 covers and a note and target has 1 cover. moveOrder receives copies
        // carrying the same values.
        val from = repo.newTakeaway("", "", "", "").also { dao.updateOrder(it.copy(covers = 2, receiptNote = "senza sale")) }
        val to = repo.newTakeaway("Rossi", "", "", "").also { dao.updateOrder(it.copy(covers = 1)) }
        // An empty customer name yields the default label.
        assertEquals("Asporto senza nome", from.label)
        dao.insertLine(line(from.id, 700))
        repo.moveOrder(from.copy(covers = 2, receiptNote = "senza sale"), to.copy(covers = 1))
        assertEquals(listOf(700L), dao.linesOf(to.id).map { it.unitCents })
        val moved = dao.order(to.id).first()!!
        // Covers add up, 2 + 1 = 3. The source note moves to the target and the source order is
        // deleted.
        assertEquals(3, moved.covers)
        assertEquals("senza sale", moved.receiptNote)
        assertNull(dao.order(from.id).first())
    }

    @Test fun receiptWithLinesAndPaymentsReportsAndSync() = runBlocking {
        val order = repo.newTakeaway("Rossi", "Via Roma 1", "333", "20:00")
        val r = repo.closeOrder(order, 1500, 100, 500, listOf("CASH" to 1000L, "CARD" to 500L)) { rid ->
            listOf(rline(rid, 0, "Pizza", 1000, "p1"), rline(rid, 1, "Birra", 600, "p2"))
        }
        // The first receipt in an empty database gets number 1.
        assertEquals(1, r.number)
        assertEquals(listOf("Pizza", "Birra"), dao.receiptLines(r.id).sortedBy { it.position }.map { it.description })
        assertEquals(setOf("CASH" to 1000L, "CARD" to 500L), dao.payments(r.id).map { it.method to it.amountCents }.toSet())
        assertNull(dao.order(order.id).first())

        // A window of one second on each side of the receipt time is used by every report query
        // below.
        val t0 = r.dateTime - 1000; val t1 = r.dateTime + 1000
        // One receipt; the second and third figures equal the first two amounts passed to
        // closeOrder.
        assertEquals(Summary(1, 1500, 100), dao.summary(t0, t1))
        // byProduct sums line totals per product and byPayment sums amounts per method.
        assertEquals(listOf("Pizza" to 1000L, "Birra" to 600L), dao.byProduct(t0, t1).map { it.name to it.total })
        assertEquals(listOf("CASH" to 1000L, "CARD" to 500L), dao.byPayment(t0, t1).map { it.name to it.total })
        // The pattern is a SQL LIKE pattern, so %irr% matches the Birra line.
        assertEquals(listOf(r.id), dao.receiptIdsContaining("%irr%", t0, t1))
        assertEquals(listOf(r.id), dao.receiptsBetween(t0, t1).first().map { it.id })

        // The receipt goes out as one document of entity receipts, with its lines and payments
        // inside data.
        val docs = repo.dirtyDocs(10)
        assertEquals(listOf("receipts"), docs.map { it.entity })
        assertEquals(2, docs[0].json.getJSONObject("data").getJSONArray("payments").length())
        assertEquals(1, repo.dirtyDocCount())
        // docSent clears the dirty mark, so the count drops to zero.
        repo.docSent(docs[0])
        assertEquals(0, repo.dirtyDocCount())

        // voided, then given a note, after it went out: each change goes out again
        dao.voidReceipt(r.id, r.dateTime + 1)
        // A voided receipt leaves summary and validReceipts but can still be found by number.
        assertEquals(0, dao.summary(t0, t1).count)
        assertTrue(dao.receiptByNumber(1)!!.voided)
        assertTrue(dao.validReceipts(t0, t1).isEmpty())
        // Voiding makes the receipt dirty again, so it counts once more.
        assertEquals(1, repo.dirtyDocCount())
        repo.docSent(repo.dirtyDocs(10).single())
        dao.setReceiptNote(r.id, "reso", r.dateTime + 2)
        assertEquals(1, repo.dirtyDocCount())
    }

    @Test fun invoiceIssuedWithItsReceiptAndNumbering() = runBlocking {
        // Seeds remote counters: invoice key 2026|A at 9, an unrelated x|A key, and the receipt
        // counter FT at 4. FT is the counter DocKind.INVOICE receipts take.
        repo.adoptCounters(JSONObject().put("invoice", JSONObject().put("2026|A", 9).put("x|A", 50))
            .put("receipt", JSONObject().put("FT", 4)))
        // The builder lambda gets the reserved number and the receipt id and returns the invoice
        // with its lines. The receipt itself is stored under DocKind.INVOICE.
        val inv = repo.issueInvoice(null, DocKind.INVOICE, 2026, "A", 1, Receipt(number = 0, totalCents = 1220),
            { rid -> listOf(rline(rid, 0, "Servizio", 1220)) }, listOf("CASH" to 1220L)) { num, rid ->
            val i = Invoice(type = "TD01", year = num.year, series = num.series, seq = num.seq, number = num.number,
                customerName = "ACME", netCents = 1000, vatCents = 220, totalCents = 1220, receiptId = rid,
                sendSeq = num.sendSeq, fileName = "IT_1.xml", xml = "<x/>")
            i to listOf(InvoiceLine(invoiceId = i.id, position = 0, description = "Servizio", qty = 1.0,
                grossCents = 1220, netCents = 1000, vatRate = 22.0))
        }
        val stored = dao.invoice(inv.id)!!
        // Adopted 9 plus one gives seq 10, written as 10/A.
        assertEquals("10/A", stored.number)
        assertEquals(1, stored.sendSeq)
        assertEquals(inv.id, dao.invoiceOfReceipt(stored.receiptId!!)!!.id)
        assertEquals(listOf(1000L), dao.invoiceLines(inv.id).map { it.netCents })
        // The FT counter moves from the adopted 4 to 5, and the receipt label names the invoice
        // number.
        assertEquals(5, dao.lastReceiptNumber(DocKind.INVOICE))
        assertEquals("Fattura n. 10/A", dao.receiptByNumber(5)!!.label)
        assertEquals(listOf(inv.id), dao.invoicesBetween(stored.date - 1, stored.date + 1).first().map { it.id })
        // Preview reserves nothing. In these two cases the last argument acts as a floor: next 11
        // against 1 gives 11/A, against 20 gives 20/A.
        assertEquals("11/A", repo.previewInvoiceNumber(2026, "A", 1))
        assertEquals("20/A", repo.previewInvoiceNumber(2026, "A", 20))

        // localCounters returns the highest numbers in the shape adoptCounters reads, plus the
        // send counter.
        val counters = repo.localCounters()
        assertEquals(10, counters.getJSONObject("invoice").getInt("2026|A"))
        assertEquals(5, counters.getJSONObject("receipt").getInt("FT"))
        assertEquals(1, counters.getInt("send"))

        // marked sent, then given a note, after it went out: each change goes out again
        repo.dirtyDocs(10).forEach { repo.docSent(it) }
        // Marking the invoice sent after it went out makes it dirty again.
        dao.markInvoicesSent(listOf(inv.id), 42)
        assertEquals(42L, dao.invoice(inv.id)!!.sentAt)
        assertEquals(listOf(inv.id), dao.dirtyInvoices(10).map { it.id })
        dao.invoiceSent(inv.id, 42)
        dao.setInvoiceNote(inv.id, "saldata", 43)
        assertEquals(listOf(inv.id), dao.dirtyInvoices(10).map { it.id })
        // The credit note points back through relatedId, which is what creditNotesOf searches.
        val nc = stored.copy(id = newId(), type = "TD04", relatedId = inv.id, seq = 11, number = "11/A")
        dao.insertInvoice(nc)
        assertEquals(listOf(nc.id), dao.creditNotesOf(inv.id).map { it.id })
    }

    @Test fun catalogRoomsAndSettings() = runBlocking {
        repo.seedIfEmpty()
        repo.seedIfEmpty()
        assertEquals(listOf(22.0, 10.0, 5.0, 4.0, 0.0), dao.vatRates().first().map { it.rate })
        assertEquals("risto", repo.settings.first()["mode"])

        val cat = Category(code = 1, name = "Pizze", fiscalDeptId = "d1")
        dao.upsertCategory(cat)
        // Upserting the same id replaces the row instead of adding one.
        dao.upsertCategory(cat.copy(name = "Pizze rosse"))
        assertEquals(listOf("Pizze rosse"), dao.categories().first().map { it.name })
        val p = Product(code = 7, name = "Margherita", categoryId = cat.id, price1Cents = 650, image = "h1")
        // Two products share one image hash, and imageHashes must list it once.
        dao.upsertProducts(listOf(p, p.copy(id = newId(), name = "Diavola", image = "h1", color = 0xFF00FF00)))
        dao.upsertProduct(p.copy(price1Cents = 700))
        // The later single upsert changes only the first product's price.
        assertEquals(listOf("Diavola" to 650L, "Margherita" to 700L), dao.products().first().map { it.name to it.price1Cents })
        assertEquals(listOf("h1"), dao.imageHashes())
        dao.upsertVariant(Variant(code = 1, name = "Doppia mozzarella", priceCents = 100, group = "Aggiunte"))
        assertEquals("Aggiunte", dao.variants().first().single().group)
        val printer = NetPrinter(name = "Cucina")
        dao.upsertPrinter(printer)
        dao.upsertPrinter(printer.copy(paperMm = 58))
        assertEquals(listOf(58), dao.printers().first().map { it.paperMm })
        dao.upsertCenter(Center(name = "Cucina", printerId = printer.id, dirty = false))
        // Detaching the printer clears printerId on the center that used it and marks that center
        // dirty again.
        dao.detachPrinter(printer.id, 5)
        assertEquals("" to true, dao.centers().first().single().let { it.printerId to it.dirty })
        dao.upsertCustomer(Customer(name = "ACME srl", vatNumber = "01234567890"))
        assertEquals("ACME srl", dao.customers().first().single().displayName)

        val room = DiningRoom(name = "Sala", tableCount = 3, firstNumber = 1)
        // saveRoom creates tableCount tables numbered from firstNumber.
        repo.saveRoom(room)
        assertEquals(listOf(1, 2, 3), dao.tables().first().map { it.number })
        repo.orderForTable(dao.allTables().first { it.number == 2 })
        // Shrinking to one table keeps table 2 because it has an open order; only table 3 is
        // flagged deleted.
        repo.saveRoom(room.copy(tableCount = 1))
        assertEquals(listOf(1, 2), dao.tables().first().filter { !it.deleted }.map { it.number })

        repo.setSettings(mapOf("company_name" to "Bar Roma", "printer_port" to "9101"))
        val rows = dao.settingRows().associateBy { it.key }
        // company_name is marked dirty for sync while printer_port is not, so some keys stay on
        // the device.
        assertTrue(rows.getValue("company_name").dirty)
        assertFalse(rows.getValue("printer_port").dirty)
        val at = rows.getValue("company_name").updatedAt
        repo.setSettings(mapOf("company_name" to "Bar Roma"))
        // Saving an unchanged value leaves updatedAt untouched.
        assertEquals(at, dao.settingRows().first { it.key == "company_name" }.updatedAt)
        assertEquals("9101", repo.settings.first()["printer_port"])
    }

    @Test fun stockLevelsAndMoves() = runBlocking {
        repo.applyStock(listOf(
            JSONObject().put("productId", "p1").put("manageStock", true).put("quantity", 10).put("minLevel", 2).put("version", 3),
            JSONObject().put("productId", "p2").put("manageStock", true).put("quantity", 5).put("minLevel", JSONObject.NULL),
        ), true)
        // JSONObject.NULL for minLevel is stored as a null minLevel, and the integer 2 is read
        // back as 2.0.
        assertEquals(mapOf("p1" to 2.0, "p2" to null), dao.stockLevels().first().associate { it.productId to it.minLevel })
        // manageStock false removes p2 from stockLevels.
        repo.applyStock(listOf(JSONObject().put("productId", "p2").put("manageStock", false)), false)
        assertEquals(listOf("p1"), dao.stockLevels().first().map { it.productId })

        val m1 = StockMoveOut(productId = "p1", reason = "LOSS", qty = 1.0, dateTime = 10)
        val m2 = StockMoveOut(productId = "p1", reason = "LOAD", qty = 4.0, dateTime = 20)
        dao.insertStockMove(m1); dao.insertStockMove(m2)
        dao.stockMoveRejected(m1.externalId, "prodotto sconosciuto")
        dao.stockMovesSent(listOf(m2.externalId), 30)
        // m1 was rejected and m2 sent at 30, so only m1 stays pending, carrying its error text.
        assertEquals(listOf(m1.externalId to "prodotto sconosciuto"), dao.pendingStockMoves(10).map { it.externalId to it.error })
        // Cutoff 25 removes the sent m2. The unsent m1 stays although its time 10 is older.
        dao.deleteSentStockMoves(25)
        assertEquals(listOf(m1.externalId), dao.stockMovesOut().first().map { it.externalId })

        val order = repo.counterOrder()
        dao.insertLine(line(order.id, 500, qty = 3.0))
        dao.insertLine(line(order.id, 100, pid = null))
        // Only lines with a product count; the productless line is ignored.
        assertEquals(listOf("p1" to 3.0), dao.openStockLines().first().map { it.productId to it.qty })
        val r = repo.closeOrder(order, 900, 0, 0, listOf("CASH" to 900L)) { rid ->
            listOf(rline(rid, 0, "Pizza", 500, "p1", 2.0), rline(rid, 1, "Pizza", 500, "p1", 1.0))
        }
        // The two p1 receipt lines are merged into one pending entry of qty 3 at the receipt time.
        val pending = dao.pendingStock(emptySet(), r.dateTime).first().single()
        assertEquals(listOf("p1", 3.0, false, r.dateTime), listOf(pending.productId, pending.qty, pending.isReturn, pending.dateTime))
        // Receipt ids in the set are excluded. A start after the receipt time excludes it as well,
        // so the bound is inclusive.
        assertTrue(dao.pendingStock(setOf(r.id), 0).first().isEmpty())
        assertTrue(dao.pendingStock(emptySet(), r.dateTime + 1).first().isEmpty())
    }

    @Test fun flowEmitsAgainAfterWrite() = runBlocking {
        // Unlimited capacity, so the collector never suspends on send.
        val seen = Channel<List<String>>(Channel.UNLIMITED)
        // Collected on IO, off the runBlocking thread that does the writes.
        val job = launch(Dispatchers.IO) { dao.products().collect { seen.send(it.map { p -> p.name }) } }
        withTimeout(10_000) {
            // The first emission is the empty table; the upsert must cause a second one.
            assertEquals(emptyList<String>(), seen.receive())
            dao.upsertProduct(Product(code = 1, name = "Margherita", categoryId = "c1"))
            assertEquals(listOf("Margherita"), seen.receive())
        }
        // Without the cancel, runBlocking would wait for the collector forever.
        job.cancel()
    }

    @Test fun importDocsAppliesOnlyNewerRevisions() = runBlocking {
        val rid = "r-ext"
        val rec = Receipt(id = rid, number = 7, totalCents = 800, updatedAt = 100)
        val data = DocPayload.receipt(rec, listOf(rline(rid, 0, "Pizza", 800)),
            listOf(Payment(receiptId = rid, method = "CASH", amountCents = 800)))
        val inv = Invoice(id = "i-ext", type = "TD01", year = 2026, series = "", seq = 3, number = "3",
            customerName = "ACME", netCents = 100, vatCents = 22, totalCents = 122, sendSeq = 3, fileName = "f", xml = "x")
        val invEnv = DocPayload.envelope("invoices", inv.id, 50, false, DocPayload.invoice(inv,
            listOf(InvoiceLine(invoiceId = inv.id, position = 0, description = "A", qty = 1.0, grossCents = 122, netCents = 100, vatRate = 22.0))))
        val env = DocPayload.envelope("receipts", rid, 100, false, data)

        // The receipt and the invoice apply. The orders envelope is not imported and is not
        // counted.
        assertEquals(2, repo.importDocs(listOf(env, invEnv, JSONObject().put("entity", "orders").put("id", "x"))))
        val stored = dao.receiptByNumber(7)!!
        // Imported rows are not dirty, so they are not sent back.
        assertFalse(stored.dirty)
        assertEquals(listOf("Pizza"), dao.receiptLines(rid).map { it.description })
        assertEquals(listOf(800L), dao.payments(rid).map { it.amountCents })
        assertEquals("3", dao.invoice(inv.id)!!.number)
        assertEquals(1, dao.invoiceLines(inv.id).size)
        // The same revisions again apply nothing.
        assertEquals(0, repo.importDocs(listOf(env, invEnv)))
        // Importing receipt 7 raises the local counter R to 7.
        assertEquals(7, repo.localCounters().getJSONObject("receipt").getInt("R"))

        // a newer deletion replaces the header and lines but keeps the payments
        val gone = DocPayload.envelope("receipts", rid, 200, true, JSONObject(data.toString()).put("payments", org.json.JSONArray()))
        // Revision 200 is newer than 100, so the deletion applies even though its payments array
        // is empty.
        assertEquals(1, repo.importDocs(listOf(gone)))
        assertTrue(dao.receiptByNumber(7)!!.deleted)
        assertEquals(1, dao.payments(rid).size)
    }

    @Test fun failedCloseRollsBackAndDuplicatesFail() = runBlocking {
        val order = repo.counterOrder()
        dao.insertLine(line(order.id, 500))
        val dup = newId()
        // Two lines with the same id break the key, so the whole close must roll back.
        val failure = runCatching {
            repo.closeOrder(order, 500, 0, 0, listOf("CASH" to 500L)) { rid ->
                listOf(rline(rid, 0, "A", 250).copy(id = dup), rline(rid, 1, "B", 250).copy(id = dup))
            }
        }.exceptionOrNull()
        assertTrue(failure is android.database.SQLException)
        // No receipt number was taken and the order line is still there.
        assertEquals(0, dao.lastReceiptNumber(""))
        assertEquals(1, dao.linesOf(order.id).size)

        val r = Receipt(number = 1, totalCents = 100)
        dao.insertReceipt(r)
        // A second insert of the same receipt throws instead of replacing it.
        assertTrue(runCatching { dao.insertReceipt(r) }.exceptionOrNull() is android.database.SQLException)
        assertEquals(1, dao.receiptCountByNumber(1))
        // REPLACE on quotas overwrites instead of failing
        val q = OrderQuota(orderId = order.id, name = "A", position = 0)
        dao.insertQuotas(listOf(q)); dao.insertQuotas(listOf(q.copy(amountCents = 300)))
        assertEquals(listOf(300L), dao.quotas(order.id).first().map { it.amountCents })

        // Regenerating with nessuna leaves no tables at all.
        repo.regenerateTables("nessuna")
        assertTrue(dao.allTables().isEmpty())
    }

    @Test fun syncStorePushesDirtyRowsAndAppliesRemoteChanges() = runBlocking {
        val cat = Category(code = 1, name = "Pizze", fiscalDeptId = "d1").also { dao.upsertCategory(it) }
        val store = SyncStore(db)
        // dirty lists rows of any entity still dirty, with their id and data.
        val out = store.dirty(10)
        assertEquals(listOf("categories" to cat.id), out.map { it.entity to it.id })
        assertEquals("Pizze", out[0].data.get("name"))
        // Saving with version 4 clears the dirty mark and records that version.
        store.markSaved(out[0], 4)
        assertEquals(0, store.dirtyCount())

        // Version 5 beats the stored 4 and applies, and the room applies as new. The stale version
        // 4 is skipped and the unknown entity fails.
        val r = store.apply(listOf(
            JSONObject().put("entity", "categories").put("id", cat.id).put("version", 5).put("updatedAt", 9)
                .put("data", JSONObject().put("name", "Pizze bianche")),
            JSONObject().put("entity", "rooms").put("id", "sala1").put("version", 1)
                .put("data", JSONObject().put("name", "Sala").put("position", 0).put("tableCount", 2).put("firstNumber", 1)),
            JSONObject().put("entity", "categories").put("id", cat.id).put("version", 4),
            JSONObject().put("entity", "sconosciuta").put("id", "x").put("version", 1)))
        assertEquals(listOf(2, 1, 1), listOf(r.applied, r.skipped, r.failed))
        // changedRooms holds the ids of the rooms that applied.
        assertEquals(setOf("sala1"), r.changedRooms)
        assertEquals("Pizze bianche", dao.categories().first().single().name)
        assertEquals(listOf("Sala"), dao.rooms().first().map { it.name })
    }

    @Test fun snapshotExportThenImportRestoresCatalogAndSettings() = runBlocking {
        dao.upsertVat(VatRate(rate = 22.0, description = "Ordinaria"))
        repo.setSettings(mapOf("company_name" to "Bar Roma"))
        // The snapshot is taken before the changes below, and importing it must undo them.
        val snap = repo.exportSnapshot("0.8.3")
        dao.upsertVat(VatRate(rate = 10.0))
        repo.setSettings(mapOf("company_name" to "Altro"))
        assertTrue(repo.importSnapshot(snap) >= 1)
        // The 10% rate added after the snapshot is gone, so import replaces the VAT rates rather
        // than merging them.
        assertEquals(listOf("Ordinaria"), dao.vatRates().first().map { it.description })
        assertEquals("Bar Roma", repo.settings.first()["company_name"])
        // A snapshot with format version 99 is refused with an exception.
        assertTrue(runCatching { repo.importSnapshot(JSONObject(snap.toString()).put("v", 99)) }.isFailure)
    }
}
