/*
 * Serves a point-of-sale app's settings, orders, receipts, invoices, dining tables and stock from
 * a Room database, and exchanges documents and numbering counters with a sync peer. The sales
 * paths (closeOrder, payQuotas, paySeparate, issueInvoice) each run in one transaction. Each takes
 * the next number from the larger of the stored maximum and the CounterFloors value, inserts the
 * receipt with its lines and payments, then clears the order. On the sync side, dirtyDocs gathers
 * unsent receipts and invoices, docSent marks them sent, and importDocs applies incoming ones only
 * when the DAO accepts them as newer. localCounters and adoptCounters keep numbering at or above
 * what other devices have used.
 */
package it.cytelin.pos.data

import androidx.room.InvalidationTracker
import androidx.room.withTransaction
import it.cytelin.pos.core.InvoiceSeries
import it.cytelin.pos.core.Sync
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import org.json.JSONObject

/**
 * floors holds per-series minimum counters that every numbering method combines with the database
 * maximum, so numbers never fall below values adopted from elsewhere.
 */
class Repo(private val db: PosDb, val floors: CounterFloors) {
    val database: PosDb get() = db
    val dao = database.dao()
    /**
     * Each emitted row list becomes a key-to-value map for Settings; with a duplicate key,
     * associate keeps the last row.
     */
    val settings: Flow<Settings> = dao.settings().map { rows -> Settings(rows.associate { it.key to it.value }) }

    /**
     * A value equal to the stored one is skipped, so it is not re-marked dirty. Store settings
     * (Sync.isStoreSetting) get the current time and dirty = true. Other keys keep the old
     * updatedAt and dirty flag. For example, a new non-store key is written with updatedAt 0,
     * dirty false and version 0. Version is always carried over unchanged.
     */
    suspend fun setSettings(values: Map<String, String>): Unit = database.withTransaction {
        val current = dao.settingRows().associateBy { it.key }
        val at = now()
        values.forEach { (key, value) ->
            val old = current[key]
            if (old?.value == value) return@forEach
            val storeSetting = Sync.isStoreSetting(key)
            dao.upsertSetting(Setting(
                key,
                value,
                if (storeSetting) at else old?.updatedAt ?: 0L,
                storeSetting || old?.dirty == true,
                old?.version ?: 0L))
        }
    }

    /**
     * Runs on the IO dispatcher and reads the raw SQLite handle, not the DAO.
     */
    suspend fun exportSnapshot(appVersion: String): JSONObject = withContext(Dispatchers.IO) {
        Snapshot.export(database.openHelper.readableDatabase, appVersion)
    }

    /**
     * The observer watches settings plus every snapshot table and calls onChange for any
     * invalidation of them. Each call registers a separate observer.
     */
    fun observeSnapshotTables(onChange: () -> Unit) {
        val tables = buildList {
            add("settings")
            addAll(Snapshot.TABLES)
        }.toTypedArray()
        database.invalidationTracker.addObserver(object : InvalidationTracker.Observer(tables) {
            override fun onInvalidated(tables: Set<String>) = onChange()
        })
    }

    suspend fun openLineCount(): Int = withContext(Dispatchers.IO) {
        // Counts every row in order_lines. An empty cursor yields 0.
        database.openHelper.readableDatabase.query("SELECT COUNT(*) FROM order_lines").use {
            if (it.moveToFirst()) it.getInt(0) else 0
        }
    }

    suspend fun importSnapshot(snapshot: JSONObject): Int = withContext(Dispatchers.IO) {
        // The blocking runInTransaction runs on the IO dispatcher, so the snapshot is applied
        // whole or rolled back if Snapshot.import throws.
        database.runInTransaction<Int> {
            Snapshot.import(database.openHelper.writableDatabase, snapshot)
        }
    }

    /**
     * Returns how many docs actually changed local data. Missing fields fall back to an empty id,
     * revision 0, not deleted and an empty payload. Docs with an unknown entity are skipped.
     */
    suspend fun importDocs(docs: List<JSONObject>): Int = database.withTransaction {
        var applied = 0
        for (doc in docs) {
            val entity = doc.optString("entity")
            val id = doc.optString("id")
            val revision = doc.optLong("updatedAt", 0L)
            val deleted = doc.optBoolean("deleted", false)
            val json = doc.optJSONObject("data") ?: JSONObject()
            // The parsers read the envelope rebuilt with these fallbacks.
            val env = DocPayload.envelope(entity, id, revision, deleted, json)
            val changed = when (entity) {
                "receipts" -> {
                    val (receipt, lines, payments) = DocPayload.parseReceipt(env)
                    // Lines are replaced only when the DAO reports a written row, i.e. the
                    // incoming revision was accepted.
                    if (dao.applyReceiptIfNewer(receipt) > 0) {
                        dao.deleteReceiptLines(id)
                        dao.insertReceiptLines(lines)
                        // Payments are replaced only for live receipts, so a deletion leaves the
                        // stored payments in place.
                        if (!deleted) {
                            dao.deletePayments(id)
                            dao.insertPayments(payments)
                        }
                        true
                    } else false
                }
                "invoices" -> {
                    val (invoice, lines) = DocPayload.parseInvoice(env)
                    if (dao.applyInvoiceIfNewer(invoice) > 0) {
                        dao.deleteInvoiceLines(id)
                        dao.insertInvoiceLines(lines)
                        true
                    } else false
                }
                else -> false
            }
            if (changed) applied++
        }
        applied
    }

    /**
     * Builds {receipt: {R, FT, NC}, invoice: {"year|series": seq}, send: n}, each value the larger
     * of the database and the floor. The plain receipt kind "" is keyed "R". For example, last FT
     * number 12 with FT floor 15 gives FT: 15.
     */
    suspend fun localCounters(): JSONObject {
        val receipts = JSONObject()
        listOf("", "FT", "NC").forEach { kind ->
            val key = kind.ifEmpty { "R" }
            receipts.put(key, maxOf(dao.lastReceiptNumber(kind), floors.receipt(kind)))
        }
        val invoices = linkedMapOf<String, Int>()
        // Floors come first, so series known only from floors are still reported. Database rows
        // then only raise values.
        for ((key, value) in floors.invoices()) invoices[key] = value
        for (row in dao.invoiceSeqs()) {
            val key = "${row.year}|${row.series}"
            invoices[key] = maxOf(invoices[key] ?: 0, row.seq)
        }
        val allInvoices = JSONObject()
        for ((key, value) in invoices) allInvoices.put(key, value)
        return JSONObject()
            .put("receipt", receipts)
            .put("invoice", allInvoices)
            .put("send", maxOf(dao.lastSendSeq(), floors.send()))
    }

    /**
     * Mirrors localCounters: each received value is passed to the matching raise* method on
     * floors. A missing value is passed as 0.
     */
    fun adoptCounters(c: JSONObject) {
        c.optJSONObject("receipt")?.let { receipt ->
            for (kind in listOf("", "FT", "NC")) {
                floors.raiseReceipt(kind, receipt.optInt(kind.ifEmpty { "R" }, 0))
            }
        }
        c.optJSONObject("invoice")?.let { invoice ->
            for (key in invoice.keys()) {
                // Keys whose part before '|' is not an integer are skipped. A key without '|'
                // gives series "".
                val year = key.substringBefore('|').toIntOrNull() ?: continue
                floors.raiseInvoice(year, key.substringAfter('|', ""), invoice.optInt(key, 0))
            }
        }
        floors.raiseSend(c.optInt("send", 0))
    }

    /**
     * The single COUNTER order is created on first use and reused afterwards.
     */
    suspend fun counterOrder(): Order {
        return dao.counterOrder()
            ?: Order(type = "COUNTER", label = "Banco").also { dao.insertOrder(it) }
    }

    /**
     * Each table has at most one open order through this path. It is created lazily and labeled
     * with the table name.
     */
    suspend fun orderForTable(t: DiningTable): Order {
        return dao.orderOfTable(t.id)
            ?: Order(type = "TABLE", tableId = t.id, label = t.name).also { dao.insertOrder(it) }
    }

    /**
     * Always creates a new order. A blank name gives the label "Asporto senza nome".
     */
    suspend fun newTakeaway(name: String, address: String, phone: String, pickup: String): Order {
        val order = Order(
            type = "TAKEAWAY",
            label = "Asporto " + name.ifBlank { "senza nome" },
            customerName = name,
            customerAddress = address,
            customerPhone = phone,
            pickupTime = pickup
        )
        dao.insertOrder(order)
        return order
    }

    /**
     * Lines and quotas are deleted and receipts pointing at the order are relinked to null. The
     * COUNTER order is reset instead of deleted so counterOrder keeps finding it.
     */
    suspend fun cancelOrder(order: Order): Unit = database.withTransaction {
        dao.deleteLinesOf(order.id)
        dao.deleteQuotasOf(order.id)
        dao.relinkReceipts(order.id, null)
        if (order.type == "COUNTER") {
            dao.updateOrder(order.copy(status = "OPEN", covers = 0, coverCounts = "", receiptNote = ""))
        } else dao.deleteOrder(order)
    }

    // Close an order into a receipt: numbering, receipt lines and payments are written
    // as one unit, then the order is cleared (the counter order is reset, any other
    // is deleted).
    suspend fun closeOrder(
        order: Order,
        totalCents: Long,
        discountCents: Long,
        changeCents: Long,
        payments: List<Pair<String, Long>>,
        fiscalNumber: String = "",
        zNumber: String = "",
        buildLines: (String) -> List<ReceiptLine>
    ): Receipt = database.withTransaction {
        // The number is taken inside the same transaction as the insert, so two closes cannot read
        // the same maximum.
        val receipt = Receipt(
            number = nextReceiptNumber(""),
            totalCents = totalCents,
            discountCents = discountCents,
            changeCents = changeCents,
            orderType = order.type,
            label = order.label,
            fiscalNumber = fiscalNumber,
            zNumber = zNumber,
            covers = order.covers,
            note = order.receiptNote
        )
        dao.insertReceipt(receipt)
        // buildLines receives the new receipt id so callers can create lines that reference it.
        dao.insertReceiptLines(buildLines(receipt.id))
        dao.insertPayments(payments.map { (method: String, cents: Long) ->
            Payment(receiptId = receipt.id, method = method, amountCents = cents)
        })
        // Clearing follows the receipt insert. relinkReceipts detaches receipts previously linked
        // to this order, e.g. those from payQuotas.
        dao.deleteLinesOf(order.id)
        dao.deleteQuotasOf(order.id)
        dao.relinkReceipts(order.id, null)
        if (order.type == "COUNTER") {
            dao.updateOrder(order.copy(status = "OPEN", covers = 0, coverCounts = "", receiptNote = ""))
        } else {
            dao.deleteOrder(order)
        }
        receipt
    }

    // Pay a set of quotas under one receipt, marking each settled and linked to it;
    // with closeOrder the order is then cleared like a full close.
    suspend fun payQuotas(
        order: Order,
        quotas: List<OrderQuota>,
        totalCents: Long,
        changeCents: Long,
        payments: List<Pair<String, Long>>,
        label: String,
        fiscalNumber: String,
        zNumber: String,
        closeOrder: Boolean,
        buildLines: (String) -> List<ReceiptLine>
    ): Receipt = database.withTransaction {
        // Covers are recorded only on the receipt that closes the order, so partial payments leave
        // covers at 0 and they are counted once.
        val receipt = Receipt(
            number = nextReceiptNumber(""),
            totalCents = totalCents,
            changeCents = changeCents,
            orderType = order.type,
            orderId = order.id,
            label = label,
            fiscalNumber = fiscalNumber,
            zNumber = zNumber,
            covers = if (closeOrder) order.covers else 0,
            note = order.receiptNote
        )
        dao.insertReceipt(receipt)
        dao.insertReceiptLines(buildLines(receipt.id))
        dao.insertPayments(payments.map { (method: String, cents: Long) ->
            Payment(receiptId = receipt.id, method = method, amountCents = cents)
        })
        // Each paid quota is saved as settled and tied to this receipt.
        for (quota in quotas) {
            dao.updateQuota(quota.copy(paid = true, receiptId = receipt.id))
        }
        if (closeOrder) {
            dao.deleteLinesOf(order.id)
            dao.deleteQuotasOf(order.id)
            dao.relinkReceipts(order.id, null)
            if (order.type == "COUNTER") {
                dao.updateOrder(order.copy(status = "OPEN", covers = 0, coverCounts = "", receiptNote = ""))
            } else {
                dao.deleteOrder(order)
            }
        }
        receipt
    }

    // Charge a chosen subset of the order's lines: the receipt lists what was charged,
    // updated lines are saved and removed lines are deleted; with closeOrder the order
    // is then cleared like a full close.
    suspend fun paySeparate(
        order: Order,
        totalCents: Long,
        changeCents: Long,
        payments: List<Pair<String, Long>>,
        fiscalNumber: String,
        zNumber: String,
        updated: List<OrderLine>,
        removed: List<OrderLine>,
        closeOrder: Boolean,
        buildLines: (String) -> List<ReceiptLine>
    ): Receipt = database.withTransaction {
        val receipt = Receipt(
            number = nextReceiptNumber(""),
            totalCents = totalCents,
            changeCents = changeCents,
            orderType = order.type,
            label = order.label,
            orderId = order.id,
            fiscalNumber = fiscalNumber,
            zNumber = zNumber,
            covers = if (closeOrder) order.covers else 0,
            note = order.receiptNote
        )
        dao.insertReceipt(receipt)
        dao.insertReceiptLines(buildLines(receipt.id))
        dao.insertPayments(payments.map { (method: String, cents: Long) ->
            Payment(receiptId = receipt.id, method = method, amountCents = cents)
        })
        // Lines charged in part are saved with their reduced state, and fully charged lines are
        // deleted.
        updated.forEach { dao.updateLine(it) }
        removed.forEach { dao.deleteLine(it) }
        if (closeOrder) {
            dao.deleteLinesOf(order.id)
            dao.deleteQuotasOf(order.id)
            dao.relinkReceipts(order.id, null)
            if (order.type == "COUNTER") {
                dao.updateOrder(order.copy(status = "OPEN", covers = 0, coverCounts = "", receiptNote = ""))
            } else {
                dao.deleteOrder(order)
            }
        }
        receipt
    }

    data class InvoiceNumber(val year: Int, val series: String, val seq: Int, val number: String, val sendSeq: Int)

    /**
     * seq = max(max(last stored seq, floor) + 1, startFrom). For example, last 7, floor 9 and
     * startFrom 1 give 10; startFrom 20 gives 20. The send sequence is global, one past the larger
     * of the stored and floor values.
     */
    private suspend fun nextNumber(year: Int, series: String, startFrom: Int): InvoiceNumber {
        val seq = maxOf(maxOf(dao.lastInvoiceSeq(year, series), floors.invoice(year, series)) + 1, startFrom)
        val sendSeq = maxOf(dao.lastSendSeq(), floors.send()) + 1
        return InvoiceNumber(year, series, seq, InvoiceSeries.number(seq, series), sendSeq)
    }

    /**
     * Computes without writing, so a later issueInvoice can get a different number if another
     * invoice is stored in between.
     */
    suspend fun previewInvoiceNumber(year: Int, series: String, startFrom: Int): String =
        nextNumber(year, series, startFrom).number

    /**
     * Each docKind has its own sequence. "" is the plain receipt.
     */
    private suspend fun nextReceiptNumber(docKind: String): Int =
        maxOf(dao.lastReceiptNumber(docKind), floors.receipt(docKind)) + 1

    /**
     * Receipts take the limit first, and invoices fill what is left. For example, limit 10 with 4
     * dirty receipts asks for up to 6 invoices.
     */
    suspend fun dirtyDocs(limit: Int): List<OutgoingDoc> {
        val out = ArrayList<OutgoingDoc>()
        for (r in dao.dirtyReceipts(limit)) {
            val lines = dao.receiptLines(r.id)
            val payments = dao.payments(r.id)
            val json = DocPayload.receipt(r, lines, payments)
            // updatedAt is carried in OutgoingDoc so docSent can pass the exact revision that was
            // sent.
            out.add(OutgoingDoc("receipts", r.id, r.updatedAt, DocPayload.envelope("receipts", r.id, r.updatedAt, r.deleted, json)))
        }
        if (out.size >= limit) return out
        for (i in dao.dirtyInvoices(limit - out.size)) {
            val lines = dao.invoiceLines(i.id)
            val json = DocPayload.invoice(i, lines)
            out.add(OutgoingDoc("invoices", i.id, i.updatedAt, DocPayload.envelope("invoices", i.id, i.updatedAt, i.deleted, json)))
        }
        return out
    }

    data class OutgoingDoc(val entity: String, val id: String, val updatedAt: Long, val json: JSONObject)

    suspend fun dirtyDocCount(): Int = dao.dirtyDocCount()

    suspend fun clearStock() {
        dao.clearStockLevels()
    }

    suspend fun docSent(d: OutgoingDoc) {
        // Any entity other than "receipts" is treated as an invoice.
        if (d.entity == "receipts") dao.receiptSent(d.id, d.updatedAt) else dao.invoiceSent(d.id, d.updatedAt)
    }

    // Issue an invoice together with its numbered receipt, receipt lines and payments
    // in one transaction; a given order is then cleared like a closed one.
    suspend fun issueInvoice(
        order: Order?,
        docKind: String,
        year: Int,
        series: String,
        startFrom: Int,
        receipt: Receipt,
        receiptLines: (String) -> List<ReceiptLine>,
        payments: List<Pair<String, Long>>,
        build: (InvoiceNumber, String) -> Pair<Invoice, List<InvoiceLine>>
    ): Invoice = database.withTransaction {
        // The invoice number and send sequence are computed inside the transaction. build receives
        // them with the receipt id to produce the invoice and its lines.
        val num = nextNumber(year, series, startFrom)
        val (inv, lines) = build(num, receipt.id)
        // Note: the order's receipt note unless blank, else the built invoice's own.
        val note = run {
            val orderNote = order?.receiptNote?.ifBlank { null }
            orderNote ?: inv.note
        }
        val invoice = inv.copy(note = note)
        // The receipt uses the docKind sequence, separate from the invoice series sequence.
        val number = nextReceiptNumber(docKind)
        // For title "T" and receipt label "L", the label becomes "T · L". A blank receipt label
        // leaves just "T".
        val label = invoice.title + (if (receipt.label.isNotBlank()) " · " + receipt.label else "")
        val numbered = receipt.copy(number = number, docType = docKind, label = label, note = note)
        dao.insertReceipt(numbered)
        dao.insertReceiptLines(receiptLines(numbered.id))
        dao.insertPayments(payments.map { (method: String, cents: Long) ->
            Payment(receiptId = numbered.id, method = method, amountCents = cents)
        })
        dao.insertInvoice(invoice)
        dao.insertInvoiceLines(lines)
        if (order != null) {
            dao.deleteLinesOf(order.id)
            dao.deleteQuotasOf(order.id)
            dao.relinkReceipts(order.id, null)
            if (order.type == "COUNTER") {
                dao.updateOrder(order.copy(status = "OPEN", covers = 0, coverCounts = "", receiptNote = ""))
            } else {
                dao.deleteOrder(order)
            }
        }
        invoice
    }

    /**
     * Children are cleared before parents: payments, then receipt lines, then receipts.
     */
    suspend fun clearReceipts(): Unit = database.withTransaction {
        dao.clearPayments()
        dao.clearReceiptLines()
        dao.clearReceipts()
    }

    // Reconcile a room's tables with its number range and state: missing tables are
    // created, deleted or moved ones are restored, free tables out of range are deleted.
    suspend fun ensureRoomTables(room: DiningRoom) = database.withTransaction {
        // Tables are matched by number across all rooms, so a number inside this room's range that
        // belongs to another room is moved here. For example, with range 1..4, table 3 of another
        // room is reassigned and marked dirty.
        val tables = dao.allTables()
        val byNumber = tables.associateBy { it.number }
        val at = now()

        // A deleted room gets no new tables. The loop below then removes its free ones.
        if (!room.deleted) {
            for (n in room.firstNumber..room.lastNumber) {
        when (val table = byNumber[n]) {
                    null -> dao.upsertTable(DiningTable(number = n, name = "Tavolo $n", roomId = room.id))
            else -> if (table.deleted || table.roomId != room.id)
                dao.upsertTable(table.copy(deleted = false, updatedAt = at, dirty = true, roomId = room.id))
                }
            }
        }
        for (t in tables) {
            if (t.roomId != room.id || t.deleted) continue
            val outOfRange = t.number < room.firstNumber || t.number > room.lastNumber || room.deleted
            // Tables with an order are kept even when out of range or when their room is deleted.
            if (outOfRange && dao.orderOfTable(t.id) == null)
                dao.upsertTable(t.copy(deleted = true, updatedAt = at, dirty = true))
        }
    }

    suspend fun regenerateTables(roomId: String) {
        // An unknown roomId does nothing.
        dao.roomById(roomId)?.let { ensureRoomTables(it) }
    }

    suspend fun saveRoom(room: DiningRoom) = database.withTransaction {
        val at = now()
        // The room is stamped dirty and saved before its tables are reconciled.
        dao.upsertRoom(room.copy(updatedAt = at, dirty = true))
        ensureRoomTables(room)
    }

    suspend fun seedIfEmpty() {
        // Settings are read once from the flow.
        val s = settings.first()
        // Seeding runs only until the first setup has been recorded.
        if (s["first_setup"] == "1") return
        // Default VAT rates and settings are seeded only when there are no categories and no VAT
        // rates. The 0% rate is the only one given a nature.
        if (dao.categoryCount() == 0 && dao.vatCount() == 0) {
            database.withTransaction {
                listOf(22.0 to "Aliquota ordinaria", 10.0 to "Aliquota ridotta",
                    5.0 to "Aliquota ridotta", 4.0 to "Aliquota minima", 0.0 to "Esente art. 10")
                    .forEach { (p, d) ->
                        val rate = if (p == 0.0) VatRate(rate = p, description = d, nature = "N4")
                        else VatRate(rate = p, description = d)
                        dao.upsertVat(rate)
                    }
            }
            setSettings(mapOf("price_list" to "1", "printer_port" to "9100", "paper_mm" to "80",
                "mode" to "risto", "favorites" to "1"))
        }
        // first_setup is recorded even when nothing was seeded, so later calls return early.
        setSettings(mapOf("first_setup" to "1"))
    }
}
