/*
 * Implements PosDao on Room 2.7 in the shape Room's generated DAOs take: suspend queries run on a
 * connection from performSuspending, Flow queries go through createFlow and run again whenever a
 * table they read is invalidated, and entity writes go through the insert/update adapters of this
 * package. PosDao's @Query texts name camelCase tables and columns; here each runs on the
 * snake_case schema that PosDb_Impl creates (orderLines -> order_lines, receipts.createdAt ->
 * dateTime, status 'CLOSED'/'VOID' -> voided, docType 'SCONTRINO' -> DocKind.RECEIPT, stock move
 * status -> sentAt/error, ...), always with values bound as parameters.
 */
package it.cytelin.pos.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndex
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performInTransactionSuspending
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Implements PosDao over the given RoomDatabase. Reads run through the query, observe and rows
 * helpers and are mapped by column name. Writes go either through exec for single SQL statements
 * or through write, which lends a connection to an insert, update or upsert adapter. Two methods
 * defer to PosDao's own bodies inside a transaction. The class keeps no state beyond the adapters
 * it builds once at construction; those hold only SQL text and binding rules, so one instance can
 * serve every caller.
 */
class PosDao_Impl(private val __db: RoomDatabase) : PosDao {

  // ---------- statement helpers ----------

  private fun SQLiteStatement.bindAll(args: List<Any?>) = args.forEachIndexed { i, v ->
    when (v) {
      // SQLite parameters are numbered from 1, so list index 0 binds to ?1. Booleans go in as 1 or
      // 0, which the bool reader turns back into true for any non-zero value. Ints are widened to
      // Long. Any other type, such as a Float, stops the call with an IllegalStateException before
      // the statement runs.
      null -> bindNull(i + 1)
      is String -> bindText(i + 1, v)
      is Boolean -> bindLong(i + 1, if (v) 1L else 0L)
      is Int -> bindLong(i + 1, v.toLong())
      is Long -> bindLong(i + 1, v)
      is Double -> bindDouble(i + 1, v)
      else -> error("tipo non supportato: ${v::class}")
    }
  }

  /** "?,?,?" for an IN list; an empty list gives IN (), which matches nothing. */
  private fun marks(n: Int) = List(n) { "?" }.joinToString(",")

  /**
   * Prepares the statement, binds the arguments in order and steps through every result row. The
   * row lambda is called once per row, while the statement points at that row. It must copy what
   * it needs, because the statement is closed by use when the loop ends or when anything inside it
   * throws.
   */
  private fun <T> rows(c: SQLiteConnection, sql: String, args: List<Any?>, row: (SQLiteStatement) -> T): List<T> =
      c.prepare(sql).use { st ->
        st.bindAll(args)
        // Each row is appended in the order SQLite returns it, so any ordering comes only from the
        // ORDER BY in the SQL text.
        val out = ArrayList<T>()
        while (st.step()) out.add(row(st))
        out
      }

  /**
   * One-shot read. The flags ask performSuspending for a read-only connection outside a
   * transaction, and the list is produced once, with no later updates.
   */
  private suspend fun <T> query(sql: String, args: List<Any?>, row: (SQLiteStatement) -> T): List<T> =
      performSuspending(__db, true, false) { c -> rows(c, sql, args, row) }

  /**
   * Builds a Flow that runs the query once and again each time Room invalidates one of the named
   * tables. The array must list every table the SQL reads; a table missing from it would not
   * trigger a new result. For this reason paidLinesOfOrder names both receipt_lines and receipts.
   */
  private fun <T> observe(tables: Array<String>, sql: String, args: List<Any?>, row: (SQLiteStatement) -> T): Flow<List<T>> =
      createFlow(__db, false, tables) { c -> rows(c, sql, args, row) }

  /**
   * Runs a single UPDATE or DELETE in a write transaction. One step() is enough, because such
   * statements return no rows. The number of rows changed is not returned.
   */
  private suspend fun exec(sql: String, args: List<Any?>) {
    // The statement is closed by use even if binding fails, for example on an unsupported argument
    // type.
    performSuspending(__db, false, true) { c -> c.prepare(sql).use { st -> st.bindAll(args); st.step() } }
  }

  /**
   * Lends the caller a writable connection inside a transaction. The adapters below run their
   * prepared statements on that same connection, so a list insert either commits every element or
   * none.
   */
  private suspend fun write(block: (SQLiteConnection) -> Unit) {
    // The same flags as in exec: not read-only, in a transaction.
    performSuspending(__db, false, true, block)
  }

  // ---------- shared row readers, by column name ----------

  private fun SQLiteStatement.col(n: String) = getColumnIndexOrThrow(this, n)
  /**
   * getColumnIndexOrThrow resolves the name on each call, so a column missing from the result set
   * throws instead of reading the wrong position. The plain readers do not check for NULL; the
   * *OrNull variants do.
   */
  private fun SQLiteStatement.text(n: String): String = getText(col(n))
  /**
   * Checks isNull before reading, so a NULL column gives a Kotlin null rather than a value from
   * getText.
   */
  private fun SQLiteStatement.textOrNull(n: String): String? = col(n).let { if (isNull(it)) null else getText(it) }
  private fun SQLiteStatement.long(n: String): Long = getLong(col(n))
  /**
   * Nullable counterpart of long, used for optional timestamps such as voidedAt, sentAt and
   * relatedDate.
   */
  private fun SQLiteStatement.longOrNull(n: String): Long? = col(n).let { if (isNull(it)) null else getLong(it) }
  /**
   * SQLite stores integers as 64 bits; the value is read as Long and narrowed to Int with toInt.
   */
  private fun SQLiteStatement.int(n: String): Int = getLong(col(n)).toInt()
  private fun SQLiteStatement.double(n: String): Double = getDouble(col(n))
  /**
   * Any non-zero integer counts as true, matching the 1 and 0 that bindAll writes.
   */
  private fun SQLiteStatement.bool(n: String): Boolean = getLong(col(n)) != 0L

  /**
   * Each row mapper passes the values positionally to the entity constructor, so the order of the
   * reads must follow the constructor's parameters. The names must match the table columns, or
   * getColumnIndexOrThrow throws on the first row.
   */
  private fun vatRate(s: SQLiteStatement) = VatRate(s.text("id"), s.double("rate"), s.text("description"),
      s.text("nature"), s.long("updatedAt"), s.bool("deleted"), s.bool("dirty"), s.long("version"))

  private fun fiscalDept(s: SQLiteStatement) = FiscalDept(s.text("id"), s.int("number"), s.text("name"),
      s.text("vatId"), s.long("updatedAt"), s.bool("deleted"), s.bool("dirty"), s.long("version"))

  /**
   * printerId is the only nullable text here. It reads back the empty string that detachPrinter
   * writes, unchanged.
   */
  private fun center(s: SQLiteStatement) = Center(s.text("id"), s.text("name"), s.text("ip"), s.int("port"),
      s.textOrNull("printerId"), s.int("copies"), s.long("updatedAt"), s.bool("deleted"), s.bool("dirty"),
      s.long("version"))

  private fun category(s: SQLiteStatement) = Category(s.text("id"), s.int("code"), s.text("name"),
      s.text("fiscalDeptId"), s.long("color"), s.int("position"), s.textOrNull("centerId"), s.long("updatedAt"),
      s.bool("deleted"), s.bool("dirty"), s.long("version"), s.bool("shared"), s.bool("kioskVisible"),
      s.bool("posVisible"), s.text("image"), s.text("variantIds"))

  /**
   * The longest mapper. color is the only nullable number, and fiscalDeptId and centerId may be
   * NULL; every other text column is expected to be non-NULL.
   */
  private fun product(s: SQLiteStatement) = Product(s.text("id"), s.int("code"), s.text("name"),
      s.text("categoryId"), s.textOrNull("fiscalDeptId"), s.long("costCents"), s.long("price1Cents"),
      s.long("price2Cents"), s.long("price3Cents"), s.text("barcode"), s.longOrNull("color"), s.int("position"),
      s.bool("favorite"), s.textOrNull("centerId"), s.long("updatedAt"), s.bool("deleted"), s.bool("dirty"),
      s.long("version"), s.bool("shared"), s.bool("localPrice"), s.text("kioskVis"), s.text("posVis"),
      s.text("image"), s.text("variantIds"), s.text("hiddenVariantIds"), s.text("upgradeProductId"),
      s.text("menuId"), s.bool("kioskSuggest"), s.int("kioskSuggestPos"), s.long("upgradeExtraCents"),
      s.text("description"))

  private fun variant(s: SQLiteStatement) = Variant(s.text("id"), s.int("code"), s.text("name"),
      s.long("priceCents"), s.long("updatedAt"), s.bool("deleted"), s.bool("dirty"), s.long("version"),
      s.text("group"), s.int("position"), s.text("image"))

  private fun room(s: SQLiteStatement) = DiningRoom(s.text("id"), s.text("name"), s.int("position"),
      s.int("tableCount"), s.int("firstNumber"), s.long("updatedAt"), s.bool("deleted"), s.bool("dirty"),
      s.long("version"))

  private fun table(s: SQLiteStatement) = DiningTable(s.text("id"), s.int("number"), s.text("name"),
      s.textOrNull("roomId"), s.long("updatedAt"), s.bool("deleted"), s.bool("dirty"), s.long("version"))

  /**
   * tableId is nullable, which fits orders whose type has no table, such as the COUNTER type that
   * counterOrder looks for.
   */
  private fun order(s: SQLiteStatement) = Order(s.text("id"), s.text("type"), s.textOrNull("tableId"),
      s.text("label"), s.text("customerName"), s.text("customerAddress"), s.text("customerPhone"),
      s.text("pickupTime"), s.text("status"), s.long("openedAt"), s.int("calledCourse"), s.int("courseCount"),
      s.int("covers"), s.text("coverCounts"), s.text("receiptNote"))

  /**
   * productId may be NULL. The stock queries skip those lines with productId IS NOT NULL.
   */
  private fun orderLine(s: SQLiteStatement) = OrderLine(s.text("id"), s.text("orderId"), s.textOrNull("productId"),
      s.text("categoryId"), s.text("fiscalDeptId"), s.text("description"), s.double("qty"), s.long("unitCents"),
      s.long("discountCents"), s.double("vatRate"), s.text("note"), s.bool("isReturn"), s.bool("sentToKitchen"),
      s.long("createdAt"), s.int("course"))

  private fun quota(s: SQLiteStatement) = OrderQuota(s.text("id"), s.text("orderId"), s.text("name"),
      s.int("position"), s.long("amountCents"), s.bool("paid"), s.bool("locked"), s.textOrNull("receiptId"))

  /**
   * voidedAt stays null until voidReceipt stamps it, and orderId can be cleared to NULL by
   * relinkReceipts.
   */
  private fun receipt(s: SQLiteStatement) = Receipt(s.text("id"), s.int("number"), s.long("dateTime"),
      s.long("totalCents"), s.long("discountCents"), s.long("changeCents"), s.text("orderType"), s.text("label"),
      s.textOrNull("orderId"), s.text("docType"), s.bool("voided"), s.longOrNull("voidedAt"),
      s.text("fiscalNumber"), s.text("zNumber"), s.long("updatedAt"), s.bool("deleted"), s.bool("dirty"),
      s.int("covers"), s.text("note"))

  private fun receiptLine(s: SQLiteStatement) = ReceiptLine(s.text("id"), s.text("receiptId"), s.int("position"),
      s.textOrNull("productId"), s.text("categoryId"), s.text("categoryName"), s.int("fiscalDeptNumber"),
      s.text("fiscalDeptName"), s.text("description"), s.double("qty"), s.long("unitCents"),
      s.long("discountCents"), s.long("totalCents"), s.double("vatRate"), s.text("note"), s.bool("isReturn"))

  private fun payment(s: SQLiteStatement) = Payment(s.text("id"), s.text("receiptId"), s.text("method"),
      s.long("amountCents"), s.text("ref"))

  private fun setting(s: SQLiteStatement) = Setting(s.text("key"), s.text("value"), s.long("updatedAt"),
      s.bool("dirty"), s.long("version"))

  private fun customer(s: SQLiteStatement) = Customer(s.text("id"), s.text("name"), s.text("firstName"),
      s.text("lastName"), s.text("vatCountry"), s.text("vatNumber"), s.text("fiscalCode"), s.text("street"),
      s.text("civic"), s.text("cap"), s.text("town"), s.text("province"), s.text("country"), s.text("sdiCode"),
      s.text("pec"), s.text("phone"), s.text("email"), s.text("notes"), s.long("updatedAt"), s.bool("deleted"),
      s.bool("dirty"), s.long("version"))

  /**
   * An invoice row carries its own copy of the customer fields beside the optional customerId.
   * relatedId and relatedDate link a credit note to the invoice that creditNotesOf queries by.
   */
  private fun invoice(s: SQLiteStatement) = Invoice(s.text("id"), s.text("type"), s.int("year"), s.text("series"),
      s.int("seq"), s.text("number"), s.long("date"), s.textOrNull("customerId"), s.text("customerName"),
      s.text("customerVat"), s.text("customerFiscalCode"), s.text("customerAddress"), s.text("customerSdi"),
      s.text("customerPec"), s.text("customerPhone"), s.text("customerEmail"), s.long("netCents"),
      s.long("vatCents"), s.long("totalCents"), s.text("causale"), s.textOrNull("receiptId"),
      s.textOrNull("relatedId"), s.text("relatedNumber"), s.longOrNull("relatedDate"), s.int("sendSeq"),
      s.text("fileName"), s.text("xml"), s.longOrNull("sentAt"), s.long("updatedAt"), s.bool("deleted"),
      s.bool("dirty"), s.text("note"))

  private fun invoiceLine(s: SQLiteStatement) = InvoiceLine(s.text("id"), s.text("invoiceId"), s.int("position"),
      s.text("description"), s.double("qty"), s.long("grossCents"), s.long("netCents"), s.double("vatRate"),
      s.text("nature"))

  private fun printer(s: SQLiteStatement) = NetPrinter(s.text("id"), s.text("name"), s.text("ip"), s.int("port"),
      s.int("paperMm"), s.int("position"), s.long("updatedAt"), s.bool("deleted"), s.bool("dirty"))

  /**
   * minLevel is read inline because there is no nullable-double reader; a NULL gives null instead
   * of 0.0.
   */
  private fun stockLevel(s: SQLiteStatement) = StockLevel(s.text("productId"), s.double("quantity"),
      s.col("minLevel").let { if (s.isNull(it)) null else s.getDouble(it) }, s.long("stockSince"), s.long("version"))

  /**
   * Stock moves are keyed by externalId, which is the column every stock-move update and delete
   * below matches on.
   */
  private fun stockMove(s: SQLiteStatement) = StockMoveOut(s.text("externalId"), s.text("productId"),
      s.text("reason"), s.double("qty"), s.text("subReason"), s.text("note"), s.long("dateTime"),
      s.longOrNull("sentAt"), s.text("error"))

  private fun menu(s: SQLiteStatement) = Menu(s.text("id"), s.text("name"), s.long("discount1Cents"),
      s.long("discount2Cents"), s.long("discount3Cents"), s.text("slots"), s.int("position"), s.long("updatedAt"),
      s.bool("deleted"), s.bool("dirty"), s.long("version"))

  /** isReturn and dateTime are read when the query gives them; otherwise false and 0. */
  private fun moveRow(s: SQLiteStatement) = StockMoveRow(s.text("productId"), s.double("qty"),
      getColumnIndex(s, "isReturn").let { it >= 0 && s.getLong(it) != 0L },
      getColumnIndex(s, "dateTime").let { if (it >= 0) s.getLong(it) else 0L })

  /** qty is read when the query gives it; payment totals have none. */
  private fun nameTotal(s: SQLiteStatement) = NameTotal(s.textOrNull("name") ?: "",
      getColumnIndex(s, "qty").let { if (it >= 0) s.getDouble(it) else 0.0 }, s.long("total"))

  /**
   * Reads column 0 of the row. It serves the scalar COUNT, MAX and COALESCE queries; an aggregate
   * with no GROUP BY always returns exactly one row, so their [0] always finds an element.
   */
  private fun firstLong(s: SQLiteStatement): Long = s.getLong(0)

  // ---------- adapters this package lacks (the others are the *Adapter classes) ----------

  private fun cols(c: List<String>) = c.joinToString(",") { "`$it`" }

  /**
   * Builds an insert adapter from a conflict verb, a table and a column list. For example,
   * insert("INSERT OR REPLACE", "vat_rates", vatCols, ...) gives INSERT OR REPLACE INTO
   * `vat_rates` (`id`,...,`version`) VALUES with eight question marks. The values function must
   * return exactly one value per column, in the same order.
   */
  private fun <T> insert(verb: String, table: String, c: List<String>, values: (T) -> List<Any?>) =
      object : EntityInsertAdapter<T>() {
        // The number of placeholders is taken from the column count, so it always matches c.
        override fun createQuery() = "$verb INTO `$table` (${cols(c)}) VALUES (${marks(c.size)})"
        override fun bind(statement: SQLiteStatement, entity: T) = statement.bindAll(values(entity))
      }

  /** UPDATE of every column, or DELETE when c is empty, matched by the key taken as the first value. */
  private fun <T> byKey(table: String, c: List<String>, values: (T) -> List<Any?>) =
      object : EntityDeleteOrUpdateAdapter<T>() {
        // With c = quotaCols this gives UPDATE OR ABORT `order_quotas` SET `id` = ?,`orderId` = ?,
        // … ,`receiptId` = ? WHERE `id` = ?, which has nine parameters for eight columns. SET `id`
        // = ? writes the key back to itself.
        override fun createQuery() = if (c.isEmpty()) "DELETE FROM `$table` WHERE `id` = ?"
            else "UPDATE OR ABORT `$table` SET ${c.joinToString(",") { "`$it` = ?" }} WHERE `id` = ?"
        // Room's handle calls bind once per entity and returns the count of rows changed. A key
        // matching no row changes nothing and throws nothing.
        override fun bind(statement: SQLiteStatement, entity: T) {
          val v = values(entity)
          // For an update, the first value, which must be the id, is appended again to fill the
          // WHERE parameter. For a delete, only that first value is bound, so the rest of the
          // values function is ignored.
          statement.bindAll(if (c.isEmpty()) v.take(1) else v + v[0])
        }
      }

  /**
   * Each column list pairs with the *Values function of the same entity below. The two must stay
   * in the same order and have the same length, because insert and byKey bind purely by position.
   */
  private val vatCols = listOf("id", "rate", "description", "nature", "updatedAt", "deleted", "dirty", "version")
  private val deptCols = listOf("id", "number", "name", "vatId", "updatedAt", "deleted", "dirty", "version")
  private val centerCols = listOf("id", "name", "ip", "port", "printerId", "copies", "updatedAt", "deleted", "dirty", "version")
  private val categoryCols = listOf("id", "code", "name", "fiscalDeptId", "color", "position", "centerId", "updatedAt",
      "deleted", "dirty", "version", "shared", "kioskVisible", "posVisible", "image", "variantIds")
  private val printerCols = listOf("id", "name", "ip", "port", "paperMm", "position", "updatedAt", "deleted", "dirty")
  /**
   * orderCols, lineCols and quotaCols feed both the insert and the byKey update adapters, so one
   * list keeps the INSERT and UPDATE column sets identical.
   */
  private val orderCols = listOf("id", "type", "tableId", "label", "customerName", "customerAddress", "customerPhone",
      "pickupTime", "status", "openedAt", "calledCourse", "courseCount", "covers", "coverCounts", "receiptNote")
  private val lineCols = listOf("id", "orderId", "productId", "categoryId", "fiscalDeptId", "description", "qty",
      "unitCents", "discountCents", "vatRate", "note", "isReturn", "sentToKitchen", "createdAt", "course")
  private val quotaCols = listOf("id", "orderId", "name", "position", "amountCents", "paid", "locked", "receiptId")

  /**
   * The id comes first in every values list. byKey relies on this to find the key for its WHERE
   * clause.
   */
  private fun vatValues(v: VatRate) = listOf(v.id, v.rate, v.description, v.nature, v.updatedAt, v.deleted, v.dirty, v.version)
  private fun deptValues(d: FiscalDept) = listOf(d.id, d.number, d.name, d.vatId, d.updatedAt, d.deleted, d.dirty, d.version)
  private fun centerValues(c: Center) = listOf(c.id, c.name, c.ip, c.port, c.printerId, c.copies, c.updatedAt, c.deleted,
      c.dirty, c.version)
  private fun categoryValues(c: Category) = listOf(c.id, c.code, c.name, c.fiscalDeptId, c.color, c.position, c.centerId,
      c.updatedAt, c.deleted, c.dirty, c.version, c.shared, c.kioskVisible, c.posVisible, c.image, c.variantIds)
  private fun printerValues(p: NetPrinter) = listOf(p.id, p.name, p.ip, p.port, p.paperMm, p.position, p.updatedAt,
      p.deleted, p.dirty)
  private fun orderValues(o: Order) = listOf(o.id, o.type, o.tableId, o.label, o.customerName, o.customerAddress,
      o.customerPhone, o.pickupTime, o.status, o.openedAt, o.calledCourse, o.courseCount, o.covers, o.coverCounts,
      o.receiptNote)
  private fun lineValues(l: OrderLine) = listOf(l.id, l.orderId, l.productId, l.categoryId, l.fiscalDeptId,
      l.description, l.qty, l.unitCents, l.discountCents, l.vatRate, l.note, l.isReturn, l.sentToKitchen, l.createdAt,
      l.course)
  private fun quotaValues(q: OrderQuota) = listOf(q.id, q.orderId, q.name, q.position, q.amountCents, q.paid, q.locked,
      q.receiptId)

  /**
   * INSERT OR REPLACE resolves a key conflict by deleting the old row and inserting the new one. A
   * second upsertVat with the same id therefore overwrites every column.
   */
  private val __replaceVat = insert("INSERT OR REPLACE", "vat_rates", vatCols, ::vatValues)
  private val __replaceDept = insert("INSERT OR REPLACE", "fiscal_depts", deptCols, ::deptValues)
  private val __replaceCenter = insert("INSERT OR REPLACE", "centers", centerCols, ::centerValues)
  /**
   * EntityUpsertAdapter first tries the insert adapter. On a unique-constraint failure it runs the
   * update adapter instead, so the plain INSERT here must fail on a duplicate id for the update to
   * happen.
   */
  private val __upsertCategory = EntityUpsertAdapter(insert("INSERT", "categories", categoryCols, ::categoryValues),
      CategoryUpdateAdapter())
  /**
   * Printers pair the local INSERT with a byKey UPDATE over the same printerCols. The adapter
   * updates every column of the row whose id matches.
   */
  private val __upsertPrinter = EntityUpsertAdapter(insert("INSERT", "printers", printerCols, ::printerValues),
      byKey("printers", printerCols, ::printerValues))
  /**
   * INSERT OR ABORT throws on a duplicate id instead of replacing, so insertOrder never overwrites
   * an existing order.
   */
  private val __insertOrder = insert("INSERT OR ABORT", "orders", orderCols, ::orderValues)
  private val __updateOrder = byKey("orders", orderCols, ::orderValues)
  /**
   * A delete adapter: byKey with no columns binds only the id taken from orderValues.
   */
  private val __deleteOrder = byKey("orders", emptyList(), ::orderValues)
  private val __insertLine = insert("INSERT OR ABORT", "order_lines", lineCols, ::lineValues)
  private val __updateLine = byKey("order_lines", lineCols, ::lineValues)
  private val __deleteLine = byKey("order_lines", emptyList(), ::lineValues)
  /**
   * Quotas are updated here, while they are inserted through OrderQuotaInsertAdapter from the
   * package.
   */
  private val __updateQuota = byKey("order_quotas", quotaCols, ::quotaValues)

  /**
   * These upserts combine the package's insert and update adapters in the same insert-then-update
   * way as __upsertCategory.
   */
  private val __upsertRoom = EntityUpsertAdapter(RoomInsertAdapter(), RoomUpdateAdapter())
  private val __upsertTable = EntityUpsertAdapter(TableInsertAdapter(), TableUpdateAdapter())
  private val __upsertVariant = EntityUpsertAdapter(VariantInsertAdapter(), VariantUpdateAdapter())
  private val __upsertSetting = EntityUpsertAdapter(SettingInsertAdapter(), SettingUpdateAdapter())
  private val __upsertStockLevel = EntityUpsertAdapter(StockLevelInsertAdapter(), StockLevelUpdateAdapter())
  private val __upsertProduct = EntityUpsertAdapter(ProductInsertAdapter(), ProductUpdateAdapter())
  private val __upsertCustomer = EntityUpsertAdapter(CustomerInsertAdapter(), CustomerUpdateAdapter())
  private val __upsertReceipt = EntityUpsertAdapter(ReceiptInsertAdapter(), ReceiptUpdateAdapter())
  private val __upsertInvoice = EntityUpsertAdapter(InvoiceInsertAdapter(), InvoiceUpdateAdapter())
  // A plain INSERT aborts on a conflict, as INSERT OR ABORT does.
  private val __insertReceipt = ReceiptInsertAdapter()
  /**
   * Invoices use a plain insert for insertInvoice and the upsert pair for upsertInvoice, in the
   * same way as receipts.
   */
  private val __insertInvoice = InvoiceInsertAdapter()
  private val __insertReceiptLine = ReceiptLineInsertAdapter()
  private val __insertPayment = PaymentInsertAdapter()
  private val __insertQuota = OrderQuotaInsertAdapter()
  private val __insertInvoiceLine = InvoiceLineInsertAdapter()
  private val __insertStockMove = StockMoveOutInsertAdapter()

  // ---------- tavoli / zone ----------

  override fun rooms(): Flow<List<DiningRoom>> =
      observe(arrayOf("rooms"), "SELECT * FROM rooms ORDER BY position", emptyList(), ::room)
  /**
   * Unlike rooms(), this snapshot has no ORDER BY, so the order of its rows is not fixed.
   */
  override suspend fun roomList(): List<DiningRoom> = query("SELECT * FROM rooms", emptyList(), ::room)
  override suspend fun roomById(id: String): DiningRoom? =
      query("SELECT * FROM rooms WHERE id = ?", listOf(id), ::room).firstOrNull()
  /**
   * Inserts the room, or updates it when its id already exists.
   */
  override suspend fun upsertRoom(r: DiningRoom) = write { __upsertRoom.upsert(it, r) }

  // The stock sums also give the isReturn and dateTime that StockMoveRow carries, one row per
  // product and direction; lines without a product have no stock.
  override fun unsentStockLines(since: Long, ids: List<String>): Flow<List<StockMoveRow>> =
      observe(arrayOf("receipt_lines", "receipts"),
          "SELECT l.productId AS productId, SUM(l.qty) AS qty, l.isReturn AS isReturn, MAX(r.dateTime) AS dateTime " +
              "FROM receipt_lines l JOIN receipts r ON r.id = l.receiptId " +
              "WHERE r.dateTime >= ? AND r.id NOT IN (${marks(ids.size)}) AND l.productId IS NOT NULL " +
              "GROUP BY l.productId, l.isReturn", listOf<Any?>(since) + ids, ::moveRow)
  /**
   * Sums the quantities of every open order line per product and return flag. MAX(createdAt) is
   * given the alias dateTime, so moveRow reads it. Example: product P with lines of qty 2 and 1,
   * and a return of 1, gives two rows: (P, 3, false) and (P, 1, true).
   */
  override fun openStockLines(): Flow<List<StockMoveRow>> =
      observe(arrayOf("order_lines"), "SELECT productId, SUM(qty) AS qty, isReturn, MAX(createdAt) AS dateTime " +
          "FROM order_lines WHERE productId IS NOT NULL GROUP BY productId, isReturn", emptyList(), ::moveRow)
  /**
   * Lines of receipts that a quota points to, summed the same way. The query selects no dateTime,
   * so moveRow puts 0 in every row. The Flow also watches order_quotas, so it emits again when a
   * quota gets its receiptId.
   */
  override fun quotaStockLines(): Flow<List<StockMoveRow>> =
      observe(arrayOf("receipt_lines", "order_quotas"), "SELECT productId, SUM(qty) AS qty, isReturn FROM receipt_lines " +
          "WHERE receiptId IN (SELECT receiptId FROM order_quotas WHERE receiptId IS NOT NULL) " +
          "AND productId IS NOT NULL GROUP BY productId, isReturn", emptyList(), ::moveRow)

  // ---------- centri di stampa (centers has no position: by name) ----------

  override fun centers(): Flow<List<Center>> =
      observe(arrayOf("centers"), "SELECT * FROM centers ORDER BY name", emptyList(), ::center)
  /**
   * Goes through INSERT OR REPLACE, so an existing center with the same id is replaced as a whole.
   */
  override suspend fun upsertCenter(c: Center) = write { __replaceCenter.insert(it, c) }

  override fun tables(): Flow<List<DiningTable>> =
      observe(arrayOf("tables"), "SELECT * FROM tables ORDER BY number", emptyList(), ::table)
  /**
   * Snapshot without ordering, unlike the tables() Flow, which is sorted by number.
   */
  override suspend fun allTables(): List<DiningTable> = query("SELECT * FROM tables", emptyList(), ::table)
  override suspend fun upsertTable(t: DiningTable) = write { __upsertTable.upsert(it, t) }

  // ---------- comande ----------

  override suspend fun counterOrder(): Order? =
      query("SELECT * FROM orders WHERE type = 'COUNTER' ORDER BY openedAt DESC LIMIT 1", emptyList(), ::order).firstOrNull()
  /**
   * Skips orders in PRECONTO status. With LIMIT 1 and no ORDER BY, which order comes back when
   * several match is not fixed.
   */
  override suspend fun orderOfTable(tableId: String): Order? =
      query("SELECT * FROM orders WHERE tableId = ? AND status <> 'PRECONTO' LIMIT 1", listOf(tableId), ::order).firstOrNull()
  /**
   * Newest order first, by openedAt.
   */
  override fun orders(): Flow<List<Order>> =
      observe(arrayOf("orders"), "SELECT * FROM orders ORDER BY openedAt DESC", emptyList(), ::order)
  /**
   * Emits null when no order has the id, including after it is deleted. Every change to the orders
   * table, on any row, runs the query again.
   */
  override fun order(id: String): Flow<Order?> =
      createFlow(__db, false, arrayOf("orders")) { c -> rows(c, "SELECT * FROM orders WHERE id = ?", listOf(id), ::order).firstOrNull() }
  override suspend fun insertOrder(o: Order) = write { __insertOrder.insert(it, o) }
  /**
   * Overwrites every order column of the row with the same id. An unknown id changes nothing.
   */
  override suspend fun updateOrder(o: Order) = write { __updateOrder.handle(it, o) }
  override suspend fun deleteOrder(o: Order) = write { __deleteOrder.handle(it, o) }
  /**
   * Sets printerId to the empty string, not NULL, on every center that used the printer. It also
   * stamps updatedAt and sets dirty, so the change is marked for sync.
   */
  override suspend fun detachPrinter(printerId: String, ts: Long) =
      exec("UPDATE centers SET printerId='', updatedAt=?, dirty=1 WHERE printerId=?", listOf(ts, printerId))

  /**
   * All lines of all orders, in no set order; it runs again on any change to order_lines.
   */
  override fun allLines(): Flow<List<OrderLine>> =
      observe(arrayOf("order_lines"), "SELECT * FROM order_lines", emptyList(), ::orderLine)
  override fun lines(orderId: String): Flow<List<OrderLine>> =
      observe(arrayOf("order_lines"), "SELECT * FROM order_lines WHERE orderId = ? ORDER BY createdAt", listOf(orderId), ::orderLine)
  /**
   * Snapshot counterpart of lines(), with the same createdAt ordering.
   */
  override suspend fun linesOf(orderId: String): List<OrderLine> =
      query("SELECT * FROM order_lines WHERE orderId = ? ORDER BY createdAt", listOf(orderId), ::orderLine)
  /**
   * Aborts on a duplicate line id.
   */
  override suspend fun insertLine(l: OrderLine) = write { __insertLine.insert(it, l) }
  override suspend fun updateLine(l: OrderLine) = write { __updateLine.handle(it, l) }
  override suspend fun deleteLine(l: OrderLine) = write { __deleteLine.handle(it, l) }
  /**
   * The sentToKitchen = 0 guard limits the change to lines not yet sent, so calling it twice
   * changes nothing the second time.
   */
  override suspend fun markSent(orderId: String) =
      exec("UPDATE order_lines SET sentToKitchen = 1 WHERE orderId = ? AND sentToKitchen = 0", listOf(orderId))

  // ---------- quote alla romana ----------

  override suspend fun insertQuotas(q: List<OrderQuota>) = write { __insertQuota.insert(it, q) }
  /**
   * Rewrites every quota column, receiptId included, matched by id.
   */
  override suspend fun updateQuota(q: OrderQuota) = write { __updateQuota.handle(it, q) }
  /**
   * Quotas come in their position order, which is the order in which the split shows them.
   */
  override fun quotas(orderId: String): Flow<List<OrderQuota>> =
      observe(arrayOf("order_quotas"), "SELECT * FROM order_quotas WHERE orderId=? ORDER BY position", listOf(orderId), ::quota)
  /**
   * Removes every quota of the order in one statement.
   */
  override suspend fun deleteQuotasOf(orderId: String) = exec("DELETE FROM order_quotas WHERE orderId=?", listOf(orderId))
  /**
   * Lines of the receipts already issued for the order's quotas. Quotas with no receiptId yet add
   * nothing.
   */
  override suspend fun quotaReceiptLines(orderId: String): List<ReceiptLine> =
      query("SELECT * FROM receipt_lines WHERE receiptId IN (SELECT receiptId FROM order_quotas WHERE orderId=? AND receiptId IS NOT NULL)",
          listOf(orderId), ::receiptLine)
  /**
   * Only receipts that are not voided count. Because the Flow watches receipts as well, voiding
   * one removes its lines from the next emission.
   */
  override fun paidLinesOfOrder(orderId: String): Flow<List<ReceiptLine>> =
      observe(arrayOf("receipt_lines", "receipts"),
          "SELECT * FROM receipt_lines WHERE receiptId IN (SELECT id FROM receipts WHERE orderId=? AND voided=0)",
          listOf(orderId), ::receiptLine)

  /**
   * Moves every line of one order to another, keeping each line's id and fields.
   */
  override suspend fun moveLines(fromOrderId: String, toOrderId: String) =
      exec("UPDATE order_lines SET orderId=? WHERE orderId=?", listOf(toOrderId, fromOrderId))
  /**
   * A null target binds SQL NULL, which detaches the receipts from any order.
   */
  override suspend fun relinkReceipts(from: String, to: String?) =
      exec("UPDATE receipts SET orderId=? WHERE orderId=?", listOf(to, from))
  override suspend fun deleteLinesOf(orderId: String) = exec("DELETE FROM order_lines WHERE orderId = ?", listOf(orderId))

  // ---------- catalogo ----------

  override fun categories(): Flow<List<Category>> =
      observe(arrayOf("categories"), "SELECT * FROM categories ORDER BY position", emptyList(), ::category)
  /**
   * Insert first, then an update of the same id when the insert conflicts.
   */
  override suspend fun upsertCategory(c: Category) = write { __upsertCategory.upsert(it, c) }
  /**
   * Sorted by name, not by position as categories are.
   */
  override fun products(): Flow<List<Product>> =
      observe(arrayOf("products"), "SELECT * FROM products ORDER BY name", emptyList(), ::product)
  override suspend fun upsertProduct(p: Product) = write { __upsertProduct.upsert(it, p) }
  /**
   * Upserts the whole list within the one transaction that write opens.
   */
  override suspend fun upsertProducts(p: List<Product>) = write { __upsertProduct.upsert(it, p) }
  override suspend fun upsertCategories(c: List<Category>) = write { __upsertCategory.upsert(it, c) }
  /**
   * Only product images are returned, and the empty string is left out. ImageStore.used adds the
   * kiosk logo and welcome images from the settings to these before looking for missing files.
   */
  override suspend fun imageHashes(): List<String> =
      query("SELECT DISTINCT image FROM products WHERE image <> ''", emptyList()) { it.getText(0) }

  override fun fiscalDepts(): Flow<List<FiscalDept>> =
      observe(arrayOf("fiscal_depts"), "SELECT * FROM fiscal_depts ORDER BY number", emptyList(), ::fiscalDept)
  /**
   * Goes through INSERT OR REPLACE on fiscal_depts.
   */
  override suspend fun upsertFiscalDept(d: FiscalDept) = write { __replaceDept.insert(it, d) }
  /**
   * COUNT(*) always gives one row, so [0] is present even for an empty table.
   */
  override suspend fun categoryCount(): Int = query("SELECT COUNT(*) FROM categories", emptyList(), ::firstLong)[0].toInt()

  // ---------- IVA, varianti, menu, impostazioni, giacenze ----------

  override fun vatRates(): Flow<List<VatRate>> =
      observe(arrayOf("vat_rates"), "SELECT * FROM vat_rates ORDER BY rate DESC", emptyList(), ::vatRate)
  /**
   * Same single-row pattern as categoryCount.
   */
  override suspend fun vatCount(): Int = query("SELECT COUNT(*) FROM vat_rates", emptyList(), ::firstLong)[0].toInt()
  /**
   * Replaces a VAT rate with the same id.
   */
  override suspend fun upsertVat(v: VatRate) = write { __replaceVat.insert(it, v) }
  override fun variants(): Flow<List<Variant>> =
      observe(arrayOf("variants"), "SELECT * FROM variants", emptyList(), ::variant)
  override suspend fun upsertVariant(v: Variant) = write { __upsertVariant.upsert(it, v) }
  /**
   * With an empty list the IN clause has no values, so nothing is deleted.
   */
  override suspend fun deleteStockLevels(ids: List<String>) =
      exec("DELETE FROM stock_levels WHERE productId IN (${marks(ids.size)})", ids)
  /**
   * Menus come in table order; position is not used for sorting here.
   */
  override fun menus(): Flow<List<Menu>> = observe(arrayOf("menus"), "SELECT * FROM menus", emptyList(), ::menu)
  override fun settings(): Flow<List<Setting>> =
      observe(arrayOf("settings"), "SELECT * FROM settings", emptyList(), ::setting)
  /**
   * One-shot read of every setting, beside the settings() Flow.
   */
  override suspend fun settingRows(): List<Setting> = query("SELECT * FROM settings", emptyList(), ::setting)
  override suspend fun upsertSetting(s: Setting) = write { __upsertSetting.upsert(it, s) }
  override fun stockLevels(): Flow<List<StockLevel>> =
      observe(arrayOf("stock_levels"), "SELECT * FROM stock_levels", emptyList(), ::stockLevel)
  /**
   * Upserts every level in the list within one transaction.
   */
  override suspend fun upsertStockLevels(l: List<StockLevel>) = write { __upsertStockLevel.upsert(it, l) }
  /**
   * Empties stock_levels.
   */
  override suspend fun clearStockLevels() = exec("DELETE FROM stock_levels", emptyList())
  /**
   * Deletes only the products of the category whose updatedAt equals ts exactly. Products of that
   * category stamped with any other time are kept.
   */
  override suspend fun deleteProductsOf(categoryId: String, ts: Long) =
      exec("DELETE FROM products WHERE categoryId = ? AND updatedAt = ?", listOf(categoryId, ts))

  /**
   * Sets the column directly, without touching updatedAt or any dirty flag, since orders have
   * neither.
   */
  override suspend fun setCalledCourse(orderId: String, course: Int) =
      exec("UPDATE orders SET calledCourse = ? WHERE id = ?", listOf(course, orderId))
  /**
   * Same direct update, here for courseCount.
   */
  override suspend fun setCourseCount(orderId: String, count: Int) =
      exec("UPDATE orders SET courseCount = ? WHERE id = ?", listOf(count, orderId))
  /**
   * An empty list deletes nothing.
   */
  override suspend fun deleteLinesById(ids: List<String>) =
      exec("DELETE FROM order_lines WHERE id IN (${marks(ids.size)})", ids)

  // ---------- stampanti di rete, clienti ----------

  override fun printers(): Flow<List<NetPrinter>> =
      observe(arrayOf("printers"), "SELECT * FROM printers ORDER BY position", emptyList(), ::printer)
  /**
   * Inserts the printer, or updates every column of it when the id exists.
   */
  override suspend fun upsertPrinter(p: NetPrinter) = write { __upsertPrinter.upsert(it, p) }
  /**
   * Customers sorted by name.
   */
  override fun customers(): Flow<List<Customer>> =
      observe(arrayOf("customers"), "SELECT * FROM customers ORDER BY name", emptyList(), ::customer)
  /**
   * Insert-then-update on the customer's id.
   */
  override suspend fun upsertCustomer(c: Customer) = write { __upsertCustomer.upsert(it, c) }

  // ---------- giornale ----------

  override fun receiptsBetween(t0: Long, t1: Long): Flow<List<Receipt>> =
      observe(arrayOf("receipts"), "SELECT * FROM receipts WHERE dateTime BETWEEN ? AND ? ORDER BY number DESC",
          listOf(t0, t1), ::receipt)
  /**
   * Plain inserts, so a duplicate payment id aborts the whole list, thanks to the transaction in
   * write.
   */
  override suspend fun insertPayments(p: List<Payment>) = write { __insertPayment.insert(it, p) }
  /**
   * Removes the payments of one receipt.
   */
  override suspend fun deletePayments(receiptId: String) = exec("DELETE FROM payments WHERE receiptId=?", listOf(receiptId))
  /**
   * Removes every payment.
   */
  override suspend fun clearPayments() = exec("DELETE FROM payments", emptyList())
  /**
   * The whole list goes in within one transaction.
   */
  override suspend fun insertReceiptLines(l: List<ReceiptLine>) = write { __insertReceiptLine.insert(it, l) }
  /**
   * Removes the lines of one receipt.
   */
  override suspend fun deleteReceiptLines(receiptId: String) =
      exec("DELETE FROM receipt_lines WHERE receiptId=?", listOf(receiptId))
  /**
   * Removes every receipt line.
   */
  override suspend fun clearReceiptLines() = exec("DELETE FROM receipt_lines", emptyList())
  /**
   * Counts receipts with that number across every docType.
   */
  override suspend fun receiptCountByNumber(number: Int): Int =
      query("SELECT COUNT(*) FROM receipts WHERE number=?", listOf(number), ::firstLong)[0].toInt()
  /**
   * COALESCE turns the NULL that MAX gives on no rows into 0. A docType with no receipts therefore
   * returns 0.
   */
  override suspend fun lastReceiptNumber(docType: String): Int =
      query("SELECT COALESCE((SELECT MAX(number) FROM receipts WHERE docType=?), 0)", listOf(docType), ::firstLong)[0].toInt()
  /**
   * Aborts on a duplicate receipt id instead of replacing it.
   */
  override suspend fun insertReceipt(r: Receipt) = write { __insertReceipt.insert(it, r) }
  /**
   * Inserts the receipt, or updates it when its id exists.
   */
  override suspend fun upsertReceipt(r: Receipt) = write { __upsertReceipt.upsert(it, r) }
  /**
   * Removes every receipt.
   */
  override suspend fun clearReceipts() = exec("DELETE FROM receipts", emptyList())
  /**
   * Runs PosDao's own body of applyReceiptIfNewer inside one transaction. Every read and write it
   * makes through this DAO then commits or rolls back together.
   */
  override suspend fun applyReceiptIfNewer(r: Receipt): Int =
      performInTransactionSuspending(__db) { super.applyReceiptIfNewer(r) }
  /**
   * The note change bumps updatedAt and sets dirty, so the receipt shows up again in
   * dirtyReceipts.
   */
  override suspend fun setReceiptNote(receiptId: String, note: String, ts: Long) =
      exec("UPDATE receipts SET note=?, updatedAt=?, dirty=1 WHERE id=?", listOf(note, ts, receiptId))
  /**
   * Both voidedAt and updatedAt get ts, and the row is marked dirty.
   */
  override suspend fun voidReceipt(receiptId: String, ts: Long) =
      exec("UPDATE receipts SET voided=1, voidedAt=?, updatedAt=?, dirty=1 WHERE id=?", listOf(ts, ts, receiptId))
  /**
   * Numbers can repeat across docTypes. With no ORDER BY, which of several matching receipts comes
   * first is not fixed.
   */
  override suspend fun receiptByNumber(number: Int): Receipt? =
      query("SELECT * FROM receipts WHERE number=?", listOf(number), ::receipt).firstOrNull()
  /**
   * Lines come in table order; position is read but not used for sorting.
   */
  override suspend fun receiptLines(receiptId: String): List<ReceiptLine> =
      query("SELECT * FROM receipt_lines WHERE receiptId=?", listOf(receiptId), ::receiptLine)
  /**
   * The pattern is bound as given, so wildcards such as % must already be in like. Only receipts
   * of DocKind.RECEIPT that are not voided and fall in the inclusive range count.
   */
  override suspend fun receiptIdsContaining(like: String, t0: Long, t1: Long): List<String> =
      query("SELECT DISTINCT receiptId FROM receipt_lines WHERE description LIKE ? AND receiptId IN " +
          "(SELECT id FROM receipts WHERE voided=0 AND docType=? AND dateTime BETWEEN ? AND ?)",
          listOf(like, DocKind.RECEIPT, t0, t1)) { it.getText(0) }

  // ---------- sincronizzazione documenti ----------

  override suspend fun dirtyReceipts(limit: Int): List<Receipt> =
      query("SELECT * FROM receipts WHERE dirty=1 ORDER BY updatedAt LIMIT ?", listOf(limit), ::receipt)
  /**
   * Clears dirty only if updatedAt still equals the value that was sent. Example: sent at 100,
   * then edited to 105; receiptSent(id, 100) matches nothing and the receipt stays dirty.
   */
  override suspend fun receiptSent(id: String, updatedAt: Long) =
      exec("UPDATE receipts SET dirty=0 WHERE id=? AND updatedAt=?", listOf(id, updatedAt))
  /**
   * Gives null when no receipt has the id, because the list is empty.
   */
  override suspend fun receiptUpdatedAt(id: String): Long? =
      query("SELECT updatedAt FROM receipts WHERE id=?", listOf(id), ::firstLong).firstOrNull()
  /**
   * Adds the two counts in one row, so the result counts receipts and invoices that are dirty
   * together.
   */
  override suspend fun dirtyDocCount(): Int =
      query("SELECT (SELECT COUNT(*) FROM receipts WHERE dirty=1) + (SELECT COUNT(*) FROM invoices WHERE dirty=1)",
          emptyList(), ::firstLong)[0].toInt()
  /**
   * Every payment of the receipt.
   */
  override suspend fun payments(receiptId: String): List<Payment> =
      query("SELECT * FROM payments WHERE receiptId=?", listOf(receiptId), ::payment)

  // ---------- report di periodo ----------

  private val closed = "r.voided=0 AND r.dateTime BETWEEN ? AND ?"
  /**
   * Builds a grouped report on the given SQL expression. For example, byName("l.categoryName")
   * sums qty and totalCents per category name over the receipts that are not voided in [t0, t1],
   * largest total first. The name is pasted into the SQL, and the callers below pass only fixed
   * column names.
   */
  private fun byName(name: String) = "SELECT $name AS name, SUM(l.qty) AS qty, " +
      "SUM(l.totalCents) AS total FROM receipt_lines l JOIN receipts r ON r.id=l.receiptId WHERE $closed " +
      "GROUP BY $name ORDER BY total DESC"

  /**
   * Unlike summary and the byName reports, this one keeps only DocKind.RECEIPT documents.
   */
  override suspend fun validReceipts(t0: Long, t1: Long): List<Receipt> =
      query("SELECT * FROM receipts WHERE voided=0 AND docType=? AND dateTime BETWEEN ? AND ?",
          listOf(DocKind.RECEIPT, t0, t1), ::receipt)
  /**
   * Lines of every receipt in the range that is not voided, whatever its docType.
   */
  override suspend fun periodLines(t0: Long, t1: Long): List<ReceiptLine> =
      query("SELECT l.* FROM receipt_lines l JOIN receipts r ON r.id=l.receiptId WHERE $closed", listOf(t0, t1), ::receiptLine)
  /**
   * An aggregate with no GROUP BY gives one row even when no receipt matches; COALESCE then turns
   * the NULL sums into 0, so a period with no sales gives a count of 0 and totals of 0.
   */
  override suspend fun summary(t0: Long, t1: Long): Summary =
      query("SELECT COUNT(*) AS count, COALESCE(SUM(totalCents), 0) AS total, COALESCE(SUM(discountCents), 0) AS discount " +
          "FROM receipts WHERE voided=0 AND dateTime BETWEEN ? AND ?", listOf(t0, t1)) {
        // Reads the aliases count, total and discount by name.
        Summary(it.int("count"), it.long("total"), it.long("discount"))
      }[0]
  override suspend fun byCategory(t0: Long, t1: Long): List<NameTotal> =
      query(byName("l.categoryName"), listOf(t0, t1), ::nameTotal)
  override suspend fun byFiscalDept(t0: Long, t1: Long): List<NameTotal> =
      query(byName("l.fiscalDeptName"), listOf(t0, t1), ::nameTotal)
  /**
   * The query selects no qty column, so nameTotal puts 0.0 in each row; totals are payment amounts
   * per method.
   */
  override suspend fun byPayment(t0: Long, t1: Long): List<NameTotal> =
      query("SELECT p.method AS name, SUM(p.amountCents) AS total FROM payments p JOIN receipts r ON r.id=p.receiptId " +
          "WHERE $closed GROUP BY p.method ORDER BY total DESC", listOf(t0, t1), ::nameTotal)
  /**
   * Groups by the line description, not by productId, so lines of the same product with different
   * descriptions come out as separate rows.
   */
  override suspend fun byProduct(t0: Long, t1: Long): List<NameTotal> =
      query(byName("l.description"), listOf(t0, t1), ::nameTotal)

  // ---------- movimenti di magazzino in uscita: sent = sentAt set, rejected = error set ----------

  override suspend fun insertStockMove(m: StockMoveOut) = write { __insertStockMove.insert(it, m) }
  /**
   * Newest move first.
   */
  override fun stockMovesOut(): Flow<List<StockMoveOut>> =
      observe(arrayOf("stock_moves_out"), "SELECT * FROM stock_moves_out ORDER BY dateTime DESC", emptyList(), ::stockMove)
  /**
   * Oldest first, capped at limit. A rejected move keeps sentAt NULL, so it is still returned
   * here.
   */
  override suspend fun pendingStockMoves(limit: Int): List<StockMoveOut> =
      query("SELECT * FROM stock_moves_out WHERE sentAt IS NULL ORDER BY dateTime LIMIT ?", listOf(limit), ::stockMove)
  /**
   * The arguments are ordered with at first and then the ids, matching the placeholders. Setting
   * sentAt also clears any earlier error.
   */
  override suspend fun stockMovesSent(ids: List<String>, at: Long) =
      exec("UPDATE stock_moves_out SET error='', sentAt=? WHERE externalId IN (${marks(ids.size)})", listOf<Any?>(at) + ids)
  /**
   * Records the error but leaves sentAt NULL, so the move stays pending.
   */
  override suspend fun stockMoveRejected(id: String, error: String) =
      exec("UPDATE stock_moves_out SET error=? WHERE externalId=?", listOf(error, id))
  /**
   * Matches by externalId.
   */
  override suspend fun deleteStockMove(id: String) = exec("DELETE FROM stock_moves_out WHERE externalId=?", listOf(id))
  /**
   * Removes only moves already sent whose dateTime is before the cutoff; pending and rejected
   * moves stay.
   */
  override suspend fun deleteSentStockMoves(before: Long) =
      exec("DELETE FROM stock_moves_out WHERE sentAt IS NOT NULL AND dateTime < ?", listOf(before))

  // ---------- fatture elettroniche ----------

  override suspend fun insertInvoice(i: Invoice) = write { __insertInvoice.insert(it, i) }
  /**
   * Inserts the invoice, or updates it when its id exists.
   */
  override suspend fun upsertInvoice(i: Invoice) = write { __upsertInvoice.upsert(it, i) }
  /**
   * Gives null when no invoice has the id.
   */
  override suspend fun invoice(id: String): Invoice? =
      query("SELECT * FROM invoices WHERE id=?", listOf(id), ::invoice).firstOrNull()
  /**
   * Same pattern as applyReceiptIfNewer: PosDao's body runs inside a single transaction.
   */
  override suspend fun applyInvoiceIfNewer(i: Invoice): Int =
      performInTransactionSuspending(__db) { super.applyInvoiceIfNewer(i) }
  /**
   * With LIMIT 1 and no ORDER BY, only one invoice of the receipt is returned, and which one is
   * not fixed when several exist.
   */
  override suspend fun invoiceOfReceipt(receiptId: String): Invoice? =
      query("SELECT * FROM invoices WHERE receiptId=? LIMIT 1", listOf(receiptId), ::invoice).firstOrNull()
  /**
   * Every invoice whose relatedId points at the given invoice.
   */
  override suspend fun creditNotesOf(invoiceId: String): List<Invoice> =
      query("SELECT * FROM invoices WHERE relatedId=?", listOf(invoiceId), ::invoice)
  /**
   * Filters and sorts on the invoice date, not on updatedAt.
   */
  override fun invoicesBetween(t0: Long, t1: Long): Flow<List<Invoice>> =
      observe(arrayOf("invoices"), "SELECT * FROM invoices WHERE date BETWEEN ? AND ? ORDER BY date DESC",
          listOf(t0, t1), ::invoice)
  /**
   * Lines come in table order; position is not used for sorting.
   */
  override suspend fun invoiceLines(invoiceId: String): List<InvoiceLine> =
      query("SELECT * FROM invoice_lines WHERE invoiceId=?", listOf(invoiceId), ::invoiceLine)
  /**
   * Plain inserts in one transaction, so a duplicate id aborts the whole list.
   */
  override suspend fun insertInvoiceLines(l: List<InvoiceLine>) = write { __insertInvoiceLine.insert(it, l) }
  /**
   * Removes every line of the invoice.
   */
  override suspend fun deleteInvoiceLines(invoiceId: String) =
      exec("DELETE FROM invoice_lines WHERE invoiceId=?", listOf(invoiceId))
  /**
   * Gives the highest seq per year and series pair; a pair with no invoices does not appear at
   * all.
   */
  override suspend fun invoiceSeqs(): List<InvoiceSeq> =
      query("SELECT year, series, MAX(seq) AS seq FROM invoices GROUP BY year, series", emptyList()) {
        // Reads the alias seq, which holds MAX(seq) for the group.
        InvoiceSeq(it.int("year"), it.text("series"), it.int("seq"))
      }
  /**
   * Gives 0 when the pair has no invoice yet.
   */
  override suspend fun lastInvoiceSeq(year: Int, series: String): Int =
      query("SELECT COALESCE(MAX(seq), 0) FROM invoices WHERE year=? AND series=?", listOf(year, series), ::firstLong)[0].toInt()
  /**
   * Gives 0 when there are no invoices.
   */
  override suspend fun lastSendSeq(): Int =
      query("SELECT COALESCE(MAX(sendSeq), 0) FROM invoices", emptyList(), ::firstLong)[0].toInt()
  /**
   * Oldest change first, capped at limit, like dirtyReceipts.
   */
  override suspend fun dirtyInvoices(limit: Int): List<Invoice> =
      query("SELECT * FROM invoices WHERE dirty=1 ORDER BY updatedAt LIMIT ?", listOf(limit), ::invoice)
  /**
   * Clears dirty only while updatedAt still equals the sent value, as receiptSent does.
   */
  override suspend fun invoiceSent(id: String, updatedAt: Long) =
      exec("UPDATE invoices SET dirty=0 WHERE id=? AND updatedAt=?", listOf(id, updatedAt))
  /**
   * Gives null when no invoice has the id.
   */
  override suspend fun invoiceUpdatedAt(id: String): Long? =
      query("SELECT updatedAt FROM invoices WHERE id=?", listOf(id), ::firstLong).firstOrNull()
  /**
   * Sets sentAt and updatedAt to ts and marks the invoices dirty, so invoiceSent can later clear
   * them only by passing that same ts.
   */
  override suspend fun markInvoicesSent(ids: List<String>, ts: Long) =
      exec("UPDATE invoices SET sentAt=?, updatedAt=?, dirty=1 WHERE id IN (${marks(ids.size)})", listOf<Any?>(ts, ts) + ids)
  /**
   * Bumps updatedAt and marks the invoice dirty, like setReceiptNote.
   */
  override suspend fun setInvoiceNote(invoiceId: String, note: String, ts: Long) =
      exec("UPDATE invoices SET note=?, updatedAt=?, dirty=1 WHERE id=?", listOf(note, ts, invoiceId))
  /**
   * Sets the ref on every payment of that method on the receipt, not on one payment row alone.
   */
  override suspend fun setPaymentRef(receiptId: String, method: String, ref: String) =
      exec("UPDATE payments SET ref=? WHERE receiptId=? AND method=?", listOf(ref, receiptId, method))

  companion object {
    /** PosDao uses no type converter. */
    fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
