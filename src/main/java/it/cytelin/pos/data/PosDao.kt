/*
 * Gathers every Room query for dining rooms and tables, orders with their lines and split quotas,
 * the catalog, settings, receipts with their payments and lines, stock moves and invoices. Reads
 * that return Flow are re-emitted by Room whenever a table they read changes, while suspend reads
 * return a single snapshot. Writes follow three conflict rules: plain @Insert throws on a
 * duplicate key, REPLACE deletes the row and inserts it again, and @Upsert updates it in place.
 * Receipts and invoices sync through a dirty flag checked against updatedAt, so an edit made
 * during a send keeps the row pending.
 */
package it.cytelin.pos.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface PosDao {
    // tavoli / zone
    @Query("SELECT * FROM diningRooms ORDER BY position")
    fun rooms(): Flow<List<DiningRoom>>
    /**
     * Returns a single snapshot in table order, unlike the position-sorted rooms() stream.
     */
    @Query("SELECT * FROM diningRooms")
    suspend fun roomList(): List<DiningRoom>
    /**
     * Returns null when no room has that id.
     */
    @Query("SELECT * FROM diningRooms WHERE id = :id")
    suspend fun roomById(id: String): DiningRoom?
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertRoom(r: DiningRoom)

    // righe scaricate dopo :since e non ancora inviate al magazzino
    @Query("""SELECT l.productId AS productId, SUM(l.qty) AS qty FROM receiptLines l
              JOIN receipts r ON r.id = l.receiptId
              WHERE r.createdAt >= :since AND r.id NOT IN (:ids) GROUP BY l.productId""")
    /**
     * Sums quantity per product over receipts created at or after since, skipping the listed
     * receipt ids. For example, two lines of qty 2 and 3 for one product give a single row with
     * qty 5.
     */
    fun unsentStockLines(since: Long, ids: List<String>): Flow<List<StockMoveRow>>
    fun pendingStock(ids: Collection<String>, since: Long): Flow<List<StockMoveRow>> = unsentStockLines(since, ids.toList())
    /**
     * Sums qty over every order line, whatever the status of its order.
     */
    @Query("SELECT productId, SUM(qty) AS qty FROM orderLines GROUP BY productId")
    fun openStockLines(): Flow<List<StockMoveRow>>
    /**
     * Counts only lines of receipts that some quota points to, so quotas that have no receipt yet
     * add nothing.
     */
    @Query("""SELECT productId, SUM(qty) AS qty FROM receiptLines
              WHERE receiptId IN (SELECT receiptId FROM orderQuotas WHERE receiptId IS NOT NULL)
              GROUP BY productId""")
    fun quotaStockLines(): Flow<List<StockMoveRow>>

    // centri di stampa
    @Query("SELECT * FROM centers ORDER BY position")
    fun centers(): Flow<List<Center>>
    /**
     * REPLACE deletes any row with the same key and inserts the new object, so every column takes
     * the new values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertCenter(c: Center)

    @Query("SELECT * FROM diningTables ORDER BY position")
    fun tables(): Flow<List<DiningTable>>
    @Query("SELECT * FROM diningTables")
    suspend fun allTables(): List<DiningTable>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertTable(t: DiningTable)

    // comande
    @Query("SELECT * FROM orders WHERE type = 'COUNTER' ORDER BY createdAt DESC LIMIT 1")
    suspend fun counterOrder(): Order?
    @Query("SELECT * FROM orders WHERE tableId = :tableId AND status <> 'PRECONTO' LIMIT 1")
    suspend fun orderOfTable(tableId: String): Order?

    @Query("SELECT * FROM orders ORDER BY createdAt DESC")
    fun orders(): Flow<List<Order>>
    @Query("SELECT * FROM orders WHERE id = :id") fun order(id: String): Flow<Order?>
    @Insert suspend fun insertOrder(o: Order)
    @Update suspend fun updateOrder(o: Order)
    /**
     * Update and delete match the row by primary key only. Deleting an order leaves its quotas:
     * callers remove them with deleteQuotasOf.
     */
    @Delete suspend fun deleteOrder(o: Order)
    // sgancia la stampante dai centri, con marca di modifica
    @Query("UPDATE centers SET printerId='', updatedAt=:ts, dirty=1 WHERE printerId=:printerId") suspend fun detachPrinter(printerId: String, ts: Long)

    @Query("SELECT * FROM orderLines")
    fun allLines(): Flow<List<OrderLine>>
    /**
     * Sorted by seq; linesOf returns the same rows once instead of as a stream.
     */
    @Query("SELECT * FROM orderLines WHERE orderId = :orderId ORDER BY seq")
    fun lines(orderId: String): Flow<List<OrderLine>>
    @Query("SELECT * FROM orderLines WHERE orderId = :orderId ORDER BY seq")
    suspend fun linesOf(orderId: String): List<OrderLine>
    @Insert suspend fun insertLine(l: OrderLine)
    @Update suspend fun updateLine(l: OrderLine)
    @Delete suspend fun deleteLine(l: OrderLine)

    /**
     * Writes the constant 1 rather than a time, and only to lines still at 0, so lines already
     * sent keep their value.
     */
    @Query("UPDATE orderLines SET sentAt = 1 WHERE orderId = :orderId AND sentAt = 0")
    suspend fun markSent(orderId: String)

    // quote alla romana
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertQuotas(q: List<OrderQuota>)
    /**
     * Matches by primary key, so a quota that is not in the table is not written.
     */
    @Update suspend fun updateQuota(q: OrderQuota)
    @Query("SELECT * FROM orderQuotas WHERE orderId=:orderId ORDER BY position")
    fun quotas(orderId: String): Flow<List<OrderQuota>>
    @Query("DELETE FROM orderQuotas WHERE orderId=:orderId")
    suspend fun deleteQuotasOf(orderId: String)
    /**
     * The IS NOT NULL test keeps only quotas already tied to a receipt.
     */
    @Query("SELECT * FROM receiptLines WHERE receiptId IN (SELECT receiptId FROM orderQuotas WHERE orderId=:orderId AND receiptId IS NOT NULL)")
    suspend fun quotaReceiptLines(orderId: String): List<ReceiptLine>
    /**
     * Only CLOSED receipts count, so receipts voided with voidReceipt drop out of this stream.
     */
    @Query("SELECT * FROM receiptLines WHERE receiptId IN (SELECT id FROM receipts WHERE orderId=:orderId AND status='CLOSED')")
    fun paidLinesOfOrder(orderId: String): Flow<List<ReceiptLine>>

    // sposta le righe da una comanda all'altra
    @Query("UPDATE orderLines SET orderId=:toOrderId WHERE orderId=:fromOrderId")
    suspend fun moveLines(fromOrderId: String, toOrderId: String)
    /**
     * Only orderId changes, so queries keyed on the order, such as paidLinesOfOrder, follow the
     * receipts to the new order.
     */
    @Query("UPDATE receipts SET orderId=:to WHERE orderId=:from")
    suspend fun relinkReceipts(from: String, to: String?)

    @Query("DELETE FROM orderLines WHERE orderId = :orderId")
    suspend fun deleteLinesOf(orderId: String)

    // catalogo
    @Query("SELECT * FROM categories ORDER BY position") fun categories(): Flow<List<Category>>
    @Upsert suspend fun upsertCategory(c: Category)
    /**
     * Sorted by name, while categories are sorted by position.
     */
    @Query("SELECT * FROM products ORDER BY name") fun products(): Flow<List<Product>>
    @Upsert suspend fun upsertProduct(p: Product)

    @Upsert
    suspend fun upsertProducts(p: List<Product>)
    @Upsert
    suspend fun upsertCategories(c: List<Category>)
    /**
     * Leaves out empty values and lists each hash once, however many products share it.
     */
    @Query("SELECT DISTINCT imageHash FROM products WHERE imageHash <> ''")
    suspend fun imageHashes(): List<String>

    @Query("SELECT * FROM fiscalDepts ORDER BY code")
    fun fiscalDepts(): Flow<List<FiscalDept>>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertFiscalDept(d: FiscalDept)
    /**
     * Returns 0 on an empty table; vatCount works the same way.
     */
    @Query("SELECT COUNT(*) FROM categories")
    suspend fun categoryCount(): Int

    // IVA, varianti, menu, impostazioni, giacenze
    @Query("SELECT * FROM vatRates ORDER BY code") fun vatRates(): Flow<List<VatRate>>
    @Query("SELECT COUNT(*) FROM vatRates") suspend fun vatCount(): Int
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertVat(v: VatRate)
    @Query("SELECT * FROM variants") fun variants(): Flow<List<Variant>>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertVariant(v: Variant)
    /**
     * Deletes only the listed ids, and an empty list deletes nothing.
     */
    @Query("DELETE FROM stockLevels WHERE id IN (:ids)") suspend fun deleteStockLevels(ids: List<String>)
    @Query("SELECT * FROM menus") fun menus(): Flow<List<Menu>>
    @Query("SELECT * FROM settings") fun settings(): Flow<List<Setting>>
    @Query("SELECT * FROM settings")
    suspend fun settingRows(): List<Setting>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertSetting(s: Setting)
    @Query("SELECT * FROM stockLevels") fun stockLevels(): Flow<List<StockLevel>>
    /**
     * REPLACE swaps in rows whose keys match and leaves the others; clearStockLevels empties the
     * whole table.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertStockLevels(l: List<StockLevel>)
    @Query("DELETE FROM stockLevels") suspend fun clearStockLevels()
    /**
     * Deletes a category's products only when updatedAt equals ts exactly: with rows at 1000 and
     * 2000, ts 1000 removes just the first.
     */
    @Query("DELETE FROM products WHERE categoryId = :categoryId AND updatedAt = :ts")
    suspend fun deleteProductsOf(categoryId: String, ts: Long)

    /**
     * Writes a single column and leaves the rest of the order row untouched, as setCourseCount
     * also does; an unknown id changes nothing.
     */
    @Query("UPDATE orders SET calledCourse = :course WHERE id = :orderId")
    suspend fun setCalledCourse(orderId: String, course: Int)

    @Query("UPDATE orders SET courseCount = :count WHERE id = :orderId")
    suspend fun setCourseCount(orderId: String, count: Int)

    /**
     * An empty list deletes nothing.
     */
    @Query("DELETE FROM orderLines WHERE id IN (:ids)")
    suspend fun deleteLinesById(ids: List<String>)

    // stampanti di rete
    @Query("SELECT * FROM netPrinters ORDER BY position") fun printers(): Flow<List<NetPrinter>>
    @Upsert suspend fun upsertPrinter(p: NetPrinter)

    // clienti
    @Query("SELECT * FROM customers ORDER BY name") fun customers(): Flow<List<Customer>>
    @Upsert suspend fun upsertCustomer(c: Customer)

    // giornale
    @Query("SELECT * FROM receipts WHERE createdAt BETWEEN :t0 AND :t1 ORDER BY number DESC") fun receiptsBetween(t0: Long, t1: Long): Flow<List<Receipt>>

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertPayments(p: List<Payment>)
    @Query("DELETE FROM payments WHERE receiptId=:receiptId") suspend fun deletePayments(receiptId: String)
    @Query("DELETE FROM payments") suspend fun clearPayments()
    @Insert suspend fun insertReceiptLines(l: List<ReceiptLine>)
    @Query("DELETE FROM receiptLines WHERE receiptId=:receiptId") suspend fun deleteReceiptLines(receiptId: String)
    @Query("DELETE FROM receiptLines") suspend fun clearReceiptLines()
    /**
     * Counts across every document type, because number is not filtered by docType.
     */
    @Query("SELECT COUNT(*) FROM receipts WHERE number=:number") suspend fun receiptCountByNumber(number: Int): Int
    /**
     * Returns the highest number for one docType, or 0 when there is none; with 5 and 7 stored it
     * returns 7.
     */
    @Query("SELECT COALESCE((SELECT MAX(number) FROM receipts WHERE docType=:docType), 0)") suspend fun lastReceiptNumber(docType: String): Int
    @Insert suspend fun insertReceipt(r: Receipt)
    @Upsert suspend fun upsertReceipt(r: Receipt)
    @Query("DELETE FROM receipts") suspend fun clearReceipts()
    /**
     * Writes the receipt only when none is stored or the stored updatedAt is older; returns the
     * rows written (0 or 1).
     */
    @Transaction suspend fun applyReceiptIfNewer(r: Receipt): Int {
        val at = receiptUpdatedAt(r.id)
        if (at != null && at >= r.updatedAt) return 0
        upsertReceipt(r)
        return 1
    }
    /**
     * Marks the receipt dirty and sets updatedAt to ts, so the note goes out with the next sync and
     * a receiptSent call that still carries the older timestamp no longer clears the dirty flag.
     */
    @Query("UPDATE receipts SET note=:note, updatedAt=:ts, dirty=1 WHERE id=:receiptId") suspend fun setReceiptNote(receiptId: String, note: String, ts: Long)
    /**
     * VOID receipts drop out of every CLOSED-only query, including paidLinesOfOrder and the period
     * reports.
     */
    @Query("UPDATE receipts SET status='VOID', updatedAt=:ts, dirty=1 WHERE id=:receiptId") suspend fun voidReceipt(receiptId: String, ts: Long)
    /**
     * Looks up by number alone, across all document types.
     */
    @Query("SELECT * FROM receipts WHERE number=:number") suspend fun receiptByNumber(number: Int): Receipt?
    @Query("SELECT * FROM receiptLines WHERE receiptId=:receiptId") suspend fun receiptLines(receiptId: String): List<ReceiptLine>
    /**
     * The like pattern is used as given, so the caller supplies any % wildcards. Only CLOSED
     * SCONTRINO receipts created inside the inclusive range count, and each id appears once.
     */
    @Query("SELECT DISTINCT receiptId FROM receiptLines WHERE productName LIKE :like AND receiptId IN (SELECT id FROM receipts WHERE status='CLOSED' AND docType='SCONTRINO' AND createdAt BETWEEN :t0 AND :t1)") suspend fun receiptIdsContaining(like: String, t0: Long, t1: Long): List<String>

    // sincronizzazione documenti
    @Query("SELECT * FROM receipts WHERE dirty=1 ORDER BY updatedAt LIMIT :limit") suspend fun dirtyReceipts(limit: Int): List<Receipt>
    /**
     * Clears dirty only if updatedAt still equals the value that was sent. A receipt sent at 100
     * and edited to 150 in the meantime matches no row, stays dirty and goes out again in a later
     * dirtyReceipts batch, which is read oldest first.
     */
    @Query("UPDATE receipts SET dirty=0 WHERE id=:id AND updatedAt=:updatedAt") suspend fun receiptSent(id: String, updatedAt: Long)
    /**
     * Returns null when the receipt does not exist.
     */
    @Query("SELECT updatedAt FROM receipts WHERE id=:id") suspend fun receiptUpdatedAt(id: String): Long?
    @Query("SELECT (SELECT COUNT(*) FROM receipts WHERE dirty=1) + (SELECT COUNT(*) FROM invoices WHERE dirty=1)") suspend fun dirtyDocCount(): Int

    @Query("SELECT * FROM payments WHERE receiptId=:receiptId") suspend fun payments(receiptId: String): List<Payment>

    // report di periodo
    @Query("SELECT * FROM receipts WHERE status='CLOSED' AND docType='SCONTRINO' AND createdAt BETWEEN :t0 AND :t1") suspend fun validReceipts(t0: Long, t1: Long): List<Receipt>
    /**
     * Unlike validReceipts, this takes lines of CLOSED receipts of every docType; BETWEEN includes
     * both bounds.
     */
    @Query("SELECT l.* FROM receiptLines l JOIN receipts r ON r.id=l.receiptId WHERE r.status='CLOSED' AND r.createdAt BETWEEN :t0 AND :t1") suspend fun periodLines(t0: Long, t1: Long): List<ReceiptLine>
    /**
     * COALESCE turns the sum over an empty period into 0, while COUNT already gives 0.
     */
    @Query("SELECT COUNT(*) AS count, COALESCE(SUM(totalCents), 0) AS totalCents FROM receipts WHERE status='CLOSED' AND createdAt BETWEEN :t0 AND :t1") suspend fun summary(t0: Long, t1: Long): Summary
    /**
     * Groups lines of closed receipts by category name, largest total first; the queries that
     * follow apply the same filter and order to other keys.
     */
    @Query("SELECT l.categoryName AS name, SUM(l.totalCents) AS total FROM receiptLines l JOIN receipts r ON r.id=l.receiptId WHERE r.status='CLOSED' AND r.createdAt BETWEEN :t0 AND :t1 GROUP BY l.categoryName ORDER BY total DESC") suspend fun byCategory(t0: Long, t1: Long): List<NameTotal>
    @Query("SELECT l.fiscalDept AS name, SUM(l.totalCents) AS total FROM receiptLines l JOIN receipts r ON r.id=l.receiptId WHERE r.status='CLOSED' AND r.createdAt BETWEEN :t0 AND :t1 GROUP BY l.fiscalDept ORDER BY total DESC") suspend fun byFiscalDept(t0: Long, t1: Long): List<NameTotal>
    /**
     * Sums payment amounts rather than receipt totals, so a receipt paid by two methods adds to
     * both groups.
     */
    @Query("SELECT p.method AS name, SUM(p.amountCents) AS total FROM payments p JOIN receipts r ON r.id=p.receiptId WHERE r.status='CLOSED' AND r.createdAt BETWEEN :t0 AND :t1 GROUP BY p.method ORDER BY total DESC") suspend fun byPayment(t0: Long, t1: Long): List<NameTotal>
    @Query("SELECT l.productName AS name, SUM(l.totalCents) AS total FROM receiptLines l JOIN receipts r ON r.id=l.receiptId WHERE r.status='CLOSED' AND r.createdAt BETWEEN :t0 AND :t1 GROUP BY l.productName ORDER BY total DESC") suspend fun byProduct(t0: Long, t1: Long): List<NameTotal>

    // movimenti di magazzino in uscita
    @Insert suspend fun insertStockMove(m: StockMoveOut)
    /**
     * Newest first, unlike pendingStockMoves.
     */
    @Query("SELECT * FROM stockMovesOut ORDER BY createdAt DESC") fun stockMovesOut(): Flow<List<StockMoveOut>>
    /**
     * Picks up REJECTED moves again together with PENDING ones, oldest first, up to limit rows.
     */
    @Query("SELECT * FROM stockMovesOut WHERE status IN ('PENDING','REJECTED') ORDER BY createdAt LIMIT :limit") suspend fun pendingStockMoves(limit: Int): List<StockMoveOut>
    /**
     * Clears any earlier rejection error and stores the send time for all listed ids at once.
     */
    @Query("UPDATE stockMovesOut SET status='SENT', error='', sentAt=:at WHERE id IN (:ids)") suspend fun stockMovesSent(ids: List<String>, at: Long)
    /**
     * Keeps the row with its error, so it stays in the set that pendingStockMoves returns.
     */
    @Query("UPDATE stockMovesOut SET status='REJECTED', error=:error WHERE id=:id") suspend fun stockMoveRejected(id: String, error: String)
    @Query("DELETE FROM stockMovesOut WHERE id=:id") suspend fun deleteStockMove(id: String)
    /**
     * Removes only SENT moves created before the cutoff; pending and rejected moves stay.
     */
    @Query("DELETE FROM stockMovesOut WHERE status='SENT' AND createdAt < :before") suspend fun deleteSentStockMoves(before: Long)

    // fatture elettroniche
    @Insert suspend fun insertInvoice(i: Invoice)
    /**
     * On a matching id, REPLACE deletes the row and inserts the new one, whereas insertInvoice
     * throws.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertInvoice(i: Invoice)
    @Query("SELECT * FROM invoices WHERE id=:id") suspend fun invoice(id: String): Invoice?
    /**
     * Same rule as applyReceiptIfNewer, for invoices.
     */
    @Transaction suspend fun applyInvoiceIfNewer(i: Invoice): Int {
        val at = invoiceUpdatedAt(i.id)
        if (at != null && at >= i.updatedAt) return 0
        upsertInvoice(i)
        return 1
    }
    @Query("SELECT * FROM invoices WHERE receiptId=:receiptId LIMIT 1") suspend fun invoiceOfReceipt(receiptId: String): Invoice?
    @Query("SELECT * FROM invoices WHERE refInvoiceId=:invoiceId") suspend fun creditNotesOf(invoiceId: String): List<Invoice>
    /**
     * Uses an inclusive time range and returns the newest first.
     */
    @Query("SELECT * FROM invoices WHERE createdAt BETWEEN :t0 AND :t1 ORDER BY createdAt DESC") fun invoicesBetween(t0: Long, t1: Long): Flow<List<Invoice>>
    @Query("SELECT * FROM invoiceLines WHERE invoiceId=:invoiceId") suspend fun invoiceLines(invoiceId: String): List<InvoiceLine>
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun insertInvoiceLines(l: List<InvoiceLine>)
    @Query("DELETE FROM invoiceLines WHERE invoiceId=:invoiceId") suspend fun deleteInvoiceLines(invoiceId: String)
    /**
     * Returns one row per year and series, holding its highest seq.
     */
    @Query("SELECT year, series, MAX(seq) AS seq FROM invoices GROUP BY year, series") suspend fun invoiceSeqs(): List<InvoiceSeq>
    /**
     * Takes the highest seq within one year and series, or 0 when that pair has none yet.
     */
    @Query("SELECT COALESCE(MAX(seq), 0) FROM invoices WHERE year=:year AND series=:series") suspend fun lastInvoiceSeq(year: Int, series: String): Int
    /**
     * Unlike seq, sendSeq is taken over all invoices, whatever their year or series.
     */
    @Query("SELECT COALESCE(MAX(sendSeq), 0) FROM invoices") suspend fun lastSendSeq(): Int
    /**
     * Reads the oldest updatedAt first, up to limit; invoiceSent then clears the flag with the
     * same timestamp check as receiptSent.
     */
    @Query("SELECT * FROM invoices WHERE dirty=1 ORDER BY updatedAt LIMIT :limit") suspend fun dirtyInvoices(limit: Int): List<Invoice>
    @Query("UPDATE invoices SET dirty=0 WHERE id=:id AND updatedAt=:updatedAt") suspend fun invoiceSent(id: String, updatedAt: Long)
    /**
     * Returns null when no invoice has that id.
     */
    @Query("SELECT updatedAt FROM invoices WHERE id=:id") suspend fun invoiceUpdatedAt(id: String): Long?
    @Query("UPDATE invoices SET status='SENT', updatedAt=:ts, dirty=1 WHERE id IN (:ids)") suspend fun markInvoicesSent(ids: List<String>, ts: Long)
    /**
     * Moves updatedAt and the dirty flag along with the note, as setReceiptNote does for receipts.
     */
    @Query("UPDATE invoices SET note=:note, updatedAt=:ts, dirty=1 WHERE id=:invoiceId") suspend fun setInvoiceNote(invoiceId: String, note: String, ts: Long)
    /**
     * Updates every payment of that receipt that uses the given method, so two payments by the
     * same method both get the ref.
     */
    @Query("UPDATE payments SET ref=:ref WHERE receiptId=:receiptId AND method=:method") suspend fun setPaymentRef(receiptId: String, method: String, ref: String)
}
