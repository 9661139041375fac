/*
 * Implements PosDb on top of Room. On a new file it creates twenty-two point-of-sale tables and
 * their indexes. It drops them all when Room rebuilds the file. On every open it checks each live
 * table against the shape its entity expects. createOpenDelegate gives Room these hooks, together
 * with schema version 22 and an identity hash; createAllTables writes the same hash into
 * room_master_table, and the two must match. The table list appears again in dropAllTables,
 * onValidateSchema, createInvalidationTracker and clearAllTables. Any table added or renamed must
 * change in all five places. One shared PosDao instance is built on first use.
 */
package it.cytelin.pos.data

import androidx.room.InvalidationTracker
import androidx.room.RoomDatabase
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.dropFtsSyncTriggers
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

/**
 * Only compiler warnings are silenced here. The class behaves the same at runtime whether or not
 * the annotation is present.
 */
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class PosDb_Impl : PosDb() {
  /**
   * The DAO holder uses Kotlin's default lazy mode, which is synchronized. So when two threads
   * call dao() at the same moment the first time, both still get the same PosDao_Impl, and it is
   * never built before someone asks for it.
   */
  private val _posDao: Lazy<PosDao> = lazy {
    // The DAO gets this database instance, so its queries use the same connections, transactions
    // and invalidation tracker that this class sets up.
    PosDao_Impl(this)
  }

  /**
   * Room calls this while opening the database. The returned object decides how to create, drop,
   * open and check the schema, so every table change must be reflected in each of its hooks and in
   * the schema check.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Room compares 22, the schema version, with the version stored in the file to choose between
    // creating, migrating or opening as is. The first hash must equal the value createAllTables
    // writes into room_master_table, or opening an existing file fails its identity check. The
    // second hash is another value Room accepts during that same check.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(22, "c7103bf168d62d1c6586173d3b787b0c", "24b477252459dd9b38b2f2dc9d9832a6") {
      // This runs on a brand-new file, and again after dropAllTables during a destructive rebuild.
      // Every statement uses IF NOT EXISTS, so running it twice does not fail. It also never
      // changes a table that already exists with a different shape; that mismatch is only caught
      // by onValidateSchema.
      public override fun createAllTables(connection: SQLiteConnection) {
        // Most master tables share the bookkeeping columns updatedAt, deleted, dirty and version.
        // Only version has DEFAULT 0, so a raw INSERT that leaves out version still passes NOT
        // NULL and stores 0. The default text must stay the string "0" given to the version column
        // in onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `vat_rates` (`id` TEXT NOT NULL, `rate` REAL NOT NULL, `description` TEXT NOT NULL, `nature` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // vatId is plain TEXT with no FOREIGN KEY clause. SQLite therefore accepts a fiscal
        // department whose vatId matches no vat_rates row, and deleting a VAT rate never cascades
        // to this table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `fiscal_depts` (`id` TEXT NOT NULL, `number` INTEGER NOT NULL, `name` TEXT NOT NULL, `vatId` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // printerId is the only nullable column, so a center may have no printer at all. ip and
        // port are NOT NULL, so every row must carry some address text and an integer port.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `centers` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `ip` TEXT NOT NULL, `port` INTEGER NOT NULL, `printerId` TEXT, `copies` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // The visibility defaults differ on purpose: posVisible defaults to 1 and kioskVisible to
        // 0. A category added through a raw INSERT without these columns is therefore shown on the
        // POS and hidden on the kiosk. variantIds defaults to the two-character text [] rather
        // than NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`id` TEXT NOT NULL, `code` INTEGER NOT NULL, `name` TEXT NOT NULL, `fiscalDeptId` TEXT NOT NULL, `color` INTEGER NOT NULL, `position` INTEGER NOT NULL, `centerId` TEXT, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 0, `shared` INTEGER NOT NULL DEFAULT 0, `kioskVisible` INTEGER NOT NULL DEFAULT 0, `posVisible` INTEGER NOT NULL DEFAULT 1, `image` TEXT NOT NULL DEFAULT '', `variantIds` TEXT NOT NULL DEFAULT '[]', PRIMARY KEY(`id`))")
        // Each price is an integer number of cents, so sums stay exact. For example, three items
        // at price1Cents 250 total exactly 750. fiscalDeptId and color may be NULL, while most
        // later columns have literal defaults such as 'auto', '' and '[]'. Every one of these
        // defaults must be repeated character for character, quotes included, in the products
        // check of onValidateSchema.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `products` (`id` TEXT NOT NULL, `code` INTEGER NOT NULL, `name` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `fiscalDeptId` TEXT, `costCents` INTEGER NOT NULL, `price1Cents` INTEGER NOT NULL, `price2Cents` INTEGER NOT NULL, `price3Cents` INTEGER NOT NULL, `barcode` TEXT NOT NULL, `color` INTEGER, `position` INTEGER NOT NULL, `favorite` INTEGER NOT NULL DEFAULT 0, `centerId` TEXT, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 0, `shared` INTEGER NOT NULL DEFAULT 0, `localPrice` INTEGER NOT NULL DEFAULT 0, `kioskVis` TEXT NOT NULL DEFAULT 'auto', `posVis` TEXT NOT NULL DEFAULT 'auto', `image` TEXT NOT NULL DEFAULT '', `variantIds` TEXT NOT NULL DEFAULT '[]', `hiddenVariantIds` TEXT NOT NULL DEFAULT '[]', `upgradeProductId` TEXT NOT NULL DEFAULT '', `menuId` TEXT NOT NULL DEFAULT '', `kioskSuggest` INTEGER NOT NULL DEFAULT 0, `kioskSuggestPos` INTEGER NOT NULL DEFAULT 0, `upgradeExtraCents` INTEGER NOT NULL DEFAULT 0, `description` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // This index is non-unique, so any number of products may share a categoryId. It speeds up
        // lookups by category, and its name and single ASC column must match the expected index in
        // onValidateSchema.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_products_categoryId` ON `products` (`categoryId`)")
        // Because the barcode index is not UNIQUE, SQLite accepts duplicate barcodes. A lookup by
        // barcode can therefore return more than one product. The column is NOT NULL, so every
        // product row stores some barcode text.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_products_barcode` ON `products` (`barcode`)")
        // The column is named group, and GROUP is an SQL keyword. It must therefore stay
        // backtick-quoted here and in any hand-written query, or SQLite reads it as the GROUP BY
        // keyword and the statement fails to parse.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `variants` (`id` TEXT NOT NULL, `code` INTEGER NOT NULL, `name` TEXT NOT NULL, `priceCents` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 0, `group` TEXT NOT NULL DEFAULT '', `position` INTEGER NOT NULL DEFAULT 0, `image` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // Apart from the shared bookkeeping columns, a room holds a name, a display position and
        // two integers, tableCount and firstNumber. All of these are NOT NULL with no default.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `rooms` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, `tableCount` INTEGER NOT NULL, `firstNumber` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // roomId is nullable, so a table row may belong to no room. As with the other id columns,
        // the schema has no constraint tying it to a rooms row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `tables` (`id` TEXT NOT NULL, `number` INTEGER NOT NULL, `name` TEXT NOT NULL, `roomId` TEXT, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Unlike the master tables, orders has no updatedAt, deleted, dirty or version columns.
        // covers defaults to 0 and receiptNote to an empty string. coverCounts is NOT NULL with no
        // default, so every insert must supply it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `orders` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `tableId` TEXT, `label` TEXT NOT NULL, `customerName` TEXT NOT NULL, `customerAddress` TEXT NOT NULL, `customerPhone` TEXT NOT NULL, `pickupTime` TEXT NOT NULL, `status` TEXT NOT NULL, `openedAt` INTEGER NOT NULL, `calledCourse` INTEGER NOT NULL, `courseCount` INTEGER NOT NULL, `covers` INTEGER NOT NULL DEFAULT 0, `coverCounts` TEXT NOT NULL, `receiptNote` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // tableId is nullable, and SQLite also stores NULL keys in the index. So orders without a
        // table are indexed, not skipped, when looking up orders by table.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_orders_tableId` ON `orders` (`tableId`)")
        // qty is REAL while unitCents and discountCents are integers, so quantities may be
        // fractional: qty 1.5 at unitCents 400 comes to 600 cents before any discount. productId
        // may be NULL, but categoryId and fiscalDeptId may not, so every line must name a category
        // and fiscal department even without a product.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `order_lines` (`id` TEXT NOT NULL, `orderId` TEXT NOT NULL, `productId` TEXT, `categoryId` TEXT NOT NULL, `fiscalDeptId` TEXT NOT NULL, `description` TEXT NOT NULL, `qty` REAL NOT NULL, `unitCents` INTEGER NOT NULL, `discountCents` INTEGER NOT NULL, `vatRate` REAL NOT NULL, `note` TEXT NOT NULL, `isReturn` INTEGER NOT NULL, `sentToKitchen` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `course` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // The orderId index serves the common lookup of all lines for one order. Being non-unique,
        // it allows many lines per order.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_order_lines_orderId` ON `order_lines` (`orderId`)")
        // order_quotas has no index on orderId, and its only nullable column is receiptId. The
        // paid and locked flags are NOT NULL integers, so each must be written explicitly on
        // insert.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `order_quotas` (`id` TEXT NOT NULL, `orderId` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, `amountCents` INTEGER NOT NULL, `paid` INTEGER NOT NULL, `locked` INTEGER NOT NULL, `receiptId` TEXT, PRIMARY KEY(`id`))")
        // voided is a NOT NULL integer flag, while voidedAt is a nullable timestamp, so a receipt
        // row can hold a flag with no time. covers and note carry defaults, 0 and an empty string,
        // while the other columns must be supplied on insert. fiscalNumber and zNumber are stored
        // as TEXT, not integers.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receipts` (`id` TEXT NOT NULL, `number` INTEGER NOT NULL, `dateTime` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL, `discountCents` INTEGER NOT NULL, `changeCents` INTEGER NOT NULL, `orderType` TEXT NOT NULL, `label` TEXT NOT NULL, `orderId` TEXT, `docType` TEXT NOT NULL, `voided` INTEGER NOT NULL, `voidedAt` INTEGER, `fiscalNumber` TEXT NOT NULL, `zNumber` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `covers` INTEGER NOT NULL DEFAULT 0, `note` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // The dateTime index serves range scans and sorting by receipt time. Its name and single
        // ASC column must match the check that onValidateSchema adds for receipts.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipts_dateTime` ON `receipts` (`dateTime`)")
        // Each receipt line stores its own categoryName, fiscalDeptNumber and fiscalDeptName next
        // to categoryId. So what a stored line shows does not depend on the current categories or
        // fiscal_depts rows. totalCents is stored rather than computed, so any change to qty,
        // unitCents or discountCents must rewrite it too.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `receipt_lines` (`id` TEXT NOT NULL, `receiptId` TEXT NOT NULL, `position` INTEGER NOT NULL, `productId` TEXT, `categoryId` TEXT NOT NULL, `categoryName` TEXT NOT NULL, `fiscalDeptNumber` INTEGER NOT NULL, `fiscalDeptName` TEXT NOT NULL, `description` TEXT NOT NULL, `qty` REAL NOT NULL, `unitCents` INTEGER NOT NULL, `discountCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL, `vatRate` REAL NOT NULL, `note` TEXT NOT NULL, `isReturn` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Lines are looked up by receiptId through this non-unique index, so one receipt may own
        // many lines.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_lines_receiptId` ON `receipt_lines` (`receiptId`)")
        // receiptId is not unique, so one receipt may be paid by several rows. For example, a
        // 1000-cent total can be stored as two payments of 600 and 400 cents. ref is NOT NULL with
        // no default, so callers must pass at least an empty string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `payments` (`id` TEXT NOT NULL, `receiptId` TEXT NOT NULL, `method` TEXT NOT NULL, `amountCents` INTEGER NOT NULL, `ref` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // This index backs the query for all payments of one receipt. It must match the expected
        // index in the payments check.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_payments_receiptId` ON `payments` (`receiptId`)")
        // settings is keyed by the text column key instead of an id. Its three bookkeeping columns
        // all default to 0, so an INSERT that gives only key and value is still valid. The row
        // count grows with the number of distinct keys.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `settings` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL DEFAULT 0, `dirty` INTEGER NOT NULL DEFAULT 0, `version` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`key`))")
        // Every customer field is NOT NULL TEXT with no default, address and tax fields included.
        // A customer with no email or phone must therefore be stored with some text value, such as
        // an empty string, never NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `customers` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `firstName` TEXT NOT NULL, `lastName` TEXT NOT NULL, `vatCountry` TEXT NOT NULL, `vatNumber` TEXT NOT NULL, `fiscalCode` TEXT NOT NULL, `street` TEXT NOT NULL, `civic` TEXT NOT NULL, `cap` TEXT NOT NULL, `town` TEXT NOT NULL, `province` TEXT NOT NULL, `country` TEXT NOT NULL, `sdiCode` TEXT NOT NULL, `pec` TEXT NOT NULL, `phone` TEXT NOT NULL, `email` TEXT NOT NULL, `notes` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // An invoice copies customer details into its own columns next to the nullable customerId,
        // so it still reads the same if the customer row changes or goes away. year, series and
        // seq are separate from the text number, and no UNIQUE constraint stops two rows with the
        // same values. The full xml text is stored in each row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `invoices` (`id` TEXT NOT NULL, `type` TEXT NOT NULL, `year` INTEGER NOT NULL, `series` TEXT NOT NULL, `seq` INTEGER NOT NULL, `number` TEXT NOT NULL, `date` INTEGER NOT NULL, `customerId` TEXT, `customerName` TEXT NOT NULL, `customerVat` TEXT NOT NULL, `customerFiscalCode` TEXT NOT NULL, `customerAddress` TEXT NOT NULL, `customerSdi` TEXT NOT NULL, `customerPec` TEXT NOT NULL, `customerPhone` TEXT NOT NULL, `customerEmail` TEXT NOT NULL, `netCents` INTEGER NOT NULL, `vatCents` INTEGER NOT NULL, `totalCents` INTEGER NOT NULL, `causale` TEXT NOT NULL, `receiptId` TEXT, `relatedId` TEXT, `relatedNumber` TEXT NOT NULL, `relatedDate` INTEGER, `sendSeq` INTEGER NOT NULL, `fileName` TEXT NOT NULL, `xml` TEXT NOT NULL, `sentAt` INTEGER, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `note` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`id`))")
        // The date index supports listing invoices by date range, for example all rows with date
        // between two epoch values.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_invoices_date` ON `invoices` (`date`)")
        // receiptId is nullable, so invoices not linked to a receipt are indexed under NULL. The
        // index lets a lookup from a receipt find its invoice without a full scan.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_invoices_receiptId` ON `invoices` (`receiptId`)")
        // A line stores both grossCents and netCents instead of deriving one from the other using
        // vatRate. Code that changes one must therefore keep the other consistent itself.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `invoice_lines` (`id` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `position` INTEGER NOT NULL, `description` TEXT NOT NULL, `qty` REAL NOT NULL, `grossCents` INTEGER NOT NULL, `netCents` INTEGER NOT NULL, `vatRate` REAL NOT NULL, `nature` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Lines are fetched per invoice through this non-unique index, ordered ASC as the matching
        // check in onValidateSchema expects.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_invoice_lines_invoiceId` ON `invoice_lines` (`invoiceId`)")
        // printers keeps updatedAt, deleted and dirty but has no version column. Any code that
        // writes version to every synced table must leave this table out.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `printers` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `ip` TEXT NOT NULL, `port` INTEGER NOT NULL, `paperMm` INTEGER NOT NULL, `position` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // productId is the primary key, so each product has at most one stock row, and an insert
        // for an existing product needs REPLACE or an update. version has no DEFAULT here, so its
        // expected default in onValidateSchema is null, not "0".
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stock_levels` (`productId` TEXT NOT NULL, `quantity` REAL NOT NULL, `minLevel` REAL, `stockSince` INTEGER NOT NULL, `version` INTEGER NOT NULL, PRIMARY KEY(`productId`))")
        // The primary key is externalId, not an auto id, so writing the same externalId twice
        // collides instead of adding a second row. sentAt is nullable, while error is NOT NULL
        // text, so a row with no error still stores some string.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `stock_moves_out` (`externalId` TEXT NOT NULL, `productId` TEXT NOT NULL, `reason` TEXT NOT NULL, `qty` REAL NOT NULL, `subReason` TEXT NOT NULL, `note` TEXT NOT NULL, `dateTime` INTEGER NOT NULL, `sentAt` INTEGER, `error` TEXT NOT NULL, PRIMARY KEY(`externalId`))")
        // Like stock_levels, menus declares version NOT NULL with no DEFAULT, so every insert must
        // give it. slots is a single NOT NULL TEXT column, not a child table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `menus` (`id` TEXT NOT NULL, `name` TEXT NOT NULL, `discount1Cents` INTEGER NOT NULL, `discount2Cents` INTEGER NOT NULL, `discount3Cents` INTEGER NOT NULL, `slots` TEXT NOT NULL, `position` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        // Room's own bookkeeping table is created with the schema tables. dropAllTables never
        // drops it, so it survives a destructive rebuild.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // INSERT OR REPLACE on a fixed id keeps exactly one row. Running createAllTables again
        // overwrites the stored hash instead of adding a second row. This text must equal the hash
        // passed to the delegate constructor above.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c7103bf168d62d1c6586173d3b787b0c')")
      }

      // Room calls this for a destructive rebuild before calling createAllTables again. No table
      // declares foreign keys, so the drop order does not matter. IF EXISTS lets it run on a file
      // where some tables were never created.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `vat_rates`")
        connection.execSQL("DROP TABLE IF EXISTS `fiscal_depts`")
        connection.execSQL("DROP TABLE IF EXISTS `centers`")
        connection.execSQL("DROP TABLE IF EXISTS `categories`")
        connection.execSQL("DROP TABLE IF EXISTS `products`")
        connection.execSQL("DROP TABLE IF EXISTS `variants`")
        connection.execSQL("DROP TABLE IF EXISTS `rooms`")
        connection.execSQL("DROP TABLE IF EXISTS `tables`")
        connection.execSQL("DROP TABLE IF EXISTS `orders`")
        connection.execSQL("DROP TABLE IF EXISTS `order_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `order_quotas`")
        connection.execSQL("DROP TABLE IF EXISTS `receipts`")
        connection.execSQL("DROP TABLE IF EXISTS `receipt_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `payments`")
        connection.execSQL("DROP TABLE IF EXISTS `settings`")
        connection.execSQL("DROP TABLE IF EXISTS `customers`")
        connection.execSQL("DROP TABLE IF EXISTS `invoices`")
        connection.execSQL("DROP TABLE IF EXISTS `invoice_lines`")
        connection.execSQL("DROP TABLE IF EXISTS `printers`")
        connection.execSQL("DROP TABLE IF EXISTS `stock_levels`")
        connection.execSQL("DROP TABLE IF EXISTS `stock_moves_out`")
        // The list of drops must match the tables in createAllTables. A table left out here would
        // keep its old shape through a rebuild, because CREATE TABLE IF NOT EXISTS would then skip
        // it.
        connection.execSQL("DROP TABLE IF EXISTS `menus`")
      }

      // This runs each time a connection opens the database, after creation or migration. It is
      // where change tracking is set up.
      public override fun onOpen(connection: SQLiteConnection) {
        // This sets up the invalidation tracker on the given connection, so writes to the tables
        // listed in createInvalidationTracker reach observers. If it were left out, observed
        // queries would not refresh when data changes.
        internalInitInvalidationTracker(connection)
      }

      // Room runs this before any migration step.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        // Any FTS content-sync triggers are removed before migrations alter tables. No FTS tables
        // are declared in this schema, so there are none to remove.
        dropFtsSyncTriggers(connection)
      }

      // Nothing extra happens after a fresh create. createAllTables has already built every table
      // and written the identity row.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // No work follows a migration. The schema check in onValidateSchema is what confirms the
      // migrated shape.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Each table is checked in the order it was created. The method stops at the first table
      // whose live shape differs from the expected one, so a result lists only that one table even
      // if several differ. When it returns false, Room does not open the database and shows the
      // returned message.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        // Expected columns go in a map keyed by column name. Map equality ignores insertion order,
        // so two column lists that differ only in order still compare equal.
        val _columnsVatRates: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // The Column arguments are the name, the type affinity, a not-null flag, the position in
        // the primary key (1 here, since id is the only key column), the default value's SQL text
        // and the column's origin. A NOT NULL or PRIMARY KEY change in the CREATE statement needs
        // the same change here.
        _columnsVatRates.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVatRates.put("rate", TableInfo.Column("rate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVatRates.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVatRates.put("nature", TableInfo.Column("nature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVatRates.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVatRates.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVatRates.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as SQL text. "0" here matches DEFAULT 0 in the CREATE statement,
        // while a column with no DEFAULT uses null.
        _columnsVatRates.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // An empty set means no FOREIGN KEY clauses are expected. Adding one to a CREATE statement
        // without adding it here makes validation fail.
        val _foreignKeysVatRates: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesVatRates: MutableSet<TableInfo.Index> = LinkedHashSet()
        // The expected description combines the table name, columns, foreign keys and indices.
        // Equality checks all of these against what SQLite reports.
        val _infoVatRates: TableInfo = TableInfo("vat_rates", _columnsVatRates, _foreignKeysVatRates, _indicesVatRates)
        val _existingVatRates: TableInfo = read(connection, "vat_rates")
        // If any column's type, nullability, key position or default text differs, or a column is
        // added or missing, the table is rejected. For example, a file missing vat_rates.nature
        // would fail here and stop the open.
        if (!_infoVatRates.equals(_existingVatRates)) {
          // The message is the table name with its entity class, then an Expected block and a
          // Found block, each showing a full TableInfo. This makes the differing column visible by
          // comparing the two blocks.
          return RoomOpenDelegate.ValidationResult(false, """
              |vat_rates(it.cytelin.pos.data.VatRate).
              | Expected:
              |""".trimMargin() + _infoVatRates + """
              |
              | Found:
              |""".trimMargin() + _existingVatRates)
        }
        // This check matches the fiscal_depts CREATE statement: vatId is NOT NULL, and only
        // version carries a default.
        val _columnsFiscalDepts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsFiscalDepts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDepts.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDepts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDepts.put("vatId", TableInfo.Column("vatId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDepts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDepts.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDepts.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsFiscalDepts.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysFiscalDepts: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesFiscalDepts: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoFiscalDepts: TableInfo = TableInfo("fiscal_depts", _columnsFiscalDepts, _foreignKeysFiscalDepts, _indicesFiscalDepts)
        val _existingFiscalDepts: TableInfo = read(connection, "fiscal_depts")
        if (!_infoFiscalDepts.equals(_existingFiscalDepts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |fiscal_depts(it.cytelin.pos.data.FiscalDept).
              | Expected:
              |""".trimMargin() + _infoFiscalDepts + """
              |
              | Found:
              |""".trimMargin() + _existingFiscalDepts)
        }
        // For centers, printerId is the one column checked with not-null false, because it is the
        // only nullable column in the CREATE statement.
        val _columnsCenters: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCenters.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCenters.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCenters.put("ip", TableInfo.Column("ip", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCenters.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // A false not-null flag here must go with the missing NOT NULL on printerId in the DDL.
        // Making one nullable without the other fails the check.
        _columnsCenters.put("printerId", TableInfo.Column("printerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCenters.put("copies", TableInfo.Column("copies", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCenters.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCenters.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCenters.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCenters.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCenters: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesCenters: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoCenters: TableInfo = TableInfo("centers", _columnsCenters, _foreignKeysCenters, _indicesCenters)
        val _existingCenters: TableInfo = read(connection, "centers")
        if (!_infoCenters.equals(_existingCenters)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |centers(it.cytelin.pos.data.Center).
              | Expected:
              |""".trimMargin() + _infoCenters + """
              |
              | Found:
              |""".trimMargin() + _existingCenters)
        }
        // The categories check must repeat each of the five literal defaults added after version.
        val _columnsCategories: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCategories.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("code", TableInfo.Column("code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("fiscalDeptId", TableInfo.Column("fiscalDeptId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("color", TableInfo.Column("color", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("centerId", TableInfo.Column("centerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("shared", TableInfo.Column("shared", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("kioskVisible", TableInfo.Column("kioskVisible", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // The default "1" matches posVisible's DEFAULT 1, which differs from the "0" of its
        // kioskVisible neighbour. Swapping them here would reject every correctly created file.
        _columnsCategories.put("posVisible", TableInfo.Column("posVisible", "INTEGER", true, 0, "1", TableInfo.CREATED_FROM_ENTITY))
        // Text defaults keep their single quotes: "''" stands for DEFAULT '' and "'[]'" for
        // DEFAULT '[]'. That is because the value is compared with the SQL text that SQLite
        // reports, not with the string's content.
        _columnsCategories.put("image", TableInfo.Column("image", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsCategories.put("variantIds", TableInfo.Column("variantIds", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCategories: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesCategories: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoCategories: TableInfo = TableInfo("categories", _columnsCategories, _foreignKeysCategories, _indicesCategories)
        val _existingCategories: TableInfo = read(connection, "categories")
        if (!_infoCategories.equals(_existingCategories)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |categories(it.cytelin.pos.data.Category).
              | Expected:
              |""".trimMargin() + _infoCategories + """
              |
              | Found:
              |""".trimMargin() + _existingCategories)
        }
        // The products check has the most columns, and it also checks both products indexes. The
        // nullable fiscalDeptId, color and centerId must stay the only ones with not-null false.
        val _columnsProducts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsProducts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("code", TableInfo.Column("code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("fiscalDeptId", TableInfo.Column("fiscalDeptId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("costCents", TableInfo.Column("costCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("price1Cents", TableInfo.Column("price1Cents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("price2Cents", TableInfo.Column("price2Cents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("price3Cents", TableInfo.Column("price3Cents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("barcode", TableInfo.Column("barcode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("color", TableInfo.Column("color", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("favorite", TableInfo.Column("favorite", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("centerId", TableInfo.Column("centerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("shared", TableInfo.Column("shared", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("localPrice", TableInfo.Column("localPrice", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // Both kioskVis and posVis expect the quoted default 'auto', as written in the products
        // DDL.
        _columnsProducts.put("kioskVis", TableInfo.Column("kioskVis", "TEXT", true, 0, "'auto'", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("posVis", TableInfo.Column("posVis", "TEXT", true, 0, "'auto'", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("image", TableInfo.Column("image", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("variantIds", TableInfo.Column("variantIds", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("hiddenVariantIds", TableInfo.Column("hiddenVariantIds", "TEXT", true, 0, "'[]'", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("upgradeProductId", TableInfo.Column("upgradeProductId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("menuId", TableInfo.Column("menuId", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("kioskSuggest", TableInfo.Column("kioskSuggest", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("kioskSuggestPos", TableInfo.Column("kioskSuggestPos", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("upgradeExtraCents", TableInfo.Column("upgradeExtraCents", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsProducts.put("description", TableInfo.Column("description", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysProducts: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesProducts: MutableSet<TableInfo.Index> = LinkedHashSet()
        // An expected index is given as its name, a unique flag (false), its column list and one
        // sort order per column. All must match the CREATE INDEX statement, including the exact
        // index name, for the products check to pass.
        _indicesProducts.add(TableInfo.Index("index_products_categoryId", false,
            listOf("categoryId"), listOf("ASC")))
        _indicesProducts.add(TableInfo.Index("index_products_barcode", false,
            listOf("barcode"), listOf("ASC")))
        val _infoProducts: TableInfo = TableInfo("products", _columnsProducts, _foreignKeysProducts, _indicesProducts)
        val _existingProducts: TableInfo = read(connection, "products")
        if (!_infoProducts.equals(_existingProducts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |products(it.cytelin.pos.data.Product).
              | Expected:
              |""".trimMargin() + _infoProducts + """
              |
              | Found:
              |""".trimMargin() + _existingProducts)
        }
        // The variants check includes the group column under its plain name; the backticks are
        // needed only inside SQL text.
        val _columnsVariants: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsVariants.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVariants.put("code", TableInfo.Column("code", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVariants.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVariants.put("priceCents", TableInfo.Column("priceCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVariants.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVariants.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVariants.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsVariants.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // Quoting the column name is an SQL concern only. Here the map key and the Column name are
        // just the string group.
        _columnsVariants.put("group", TableInfo.Column("group", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        _columnsVariants.put("position", TableInfo.Column("position", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsVariants.put("image", TableInfo.Column("image", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysVariants: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesVariants: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoVariants: TableInfo = TableInfo("variants", _columnsVariants, _foreignKeysVariants, _indicesVariants)
        val _existingVariants: TableInfo = read(connection, "variants")
        if (!_infoVariants.equals(_existingVariants)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |variants(it.cytelin.pos.data.Variant).
              | Expected:
              |""".trimMargin() + _infoVariants + """
              |
              | Found:
              |""".trimMargin() + _existingVariants)
        }
        // The rooms check expects the shared bookkeeping columns after the room's own fields, with
        // version defaulting to "0".
        val _columnsRooms: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsRooms.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("tableCount", TableInfo.Column("tableCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("firstNumber", TableInfo.Column("firstNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsRooms.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysRooms: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesRooms: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoRooms: TableInfo = TableInfo("rooms", _columnsRooms, _foreignKeysRooms, _indicesRooms)
        val _existingRooms: TableInfo = read(connection, "rooms")
        if (!_infoRooms.equals(_existingRooms)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |rooms(it.cytelin.pos.data.DiningRoom).
              | Expected:
              |""".trimMargin() + _infoRooms + """
              |
              | Found:
              |""".trimMargin() + _existingRooms)
        }
        // The tables check expects roomId nullable and no index, which matches its CREATE
        // statement.
        val _columnsTables: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsTables.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTables.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTables.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTables.put("roomId", TableInfo.Column("roomId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTables.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTables.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTables.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTables.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTables: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesTables: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoTables: TableInfo = TableInfo("tables", _columnsTables, _foreignKeysTables, _indicesTables)
        val _existingTables: TableInfo = read(connection, "tables")
        if (!_infoTables.equals(_existingTables)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |tables(it.cytelin.pos.data.DiningTable).
              | Expected:
              |""".trimMargin() + _infoTables + """
              |
              | Found:
              |""".trimMargin() + _existingTables)
        }
        // The orders check includes the tableId index and the defaults on covers and receiptNote.
        val _columnsOrders: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOrders.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("tableId", TableInfo.Column("tableId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("customerName", TableInfo.Column("customerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("customerAddress", TableInfo.Column("customerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("customerPhone", TableInfo.Column("customerPhone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("pickupTime", TableInfo.Column("pickupTime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("openedAt", TableInfo.Column("openedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("calledCourse", TableInfo.Column("calledCourse", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("courseCount", TableInfo.Column("courseCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("covers", TableInfo.Column("covers", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        // coverCounts is NOT NULL with a null default, unlike its covers neighbour. Giving it a
        // default here without adding one to the DDL would fail the check.
        _columnsOrders.put("coverCounts", TableInfo.Column("coverCounts", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrders.put("receiptNote", TableInfo.Column("receiptNote", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOrders: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesOrders: MutableSet<TableInfo.Index> = LinkedHashSet()
        // This expects the CREATE INDEX on orders.tableId. If that index is dropped from the DDL,
        // this line must be removed too.
        _indicesOrders.add(TableInfo.Index("index_orders_tableId", false,
            listOf("tableId"), listOf("ASC")))
        val _infoOrders: TableInfo = TableInfo("orders", _columnsOrders, _foreignKeysOrders, _indicesOrders)
        val _existingOrders: TableInfo = read(connection, "orders")
        if (!_infoOrders.equals(_existingOrders)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |orders(it.cytelin.pos.data.Order).
              | Expected:
              |""".trimMargin() + _infoOrders + """
              |
              | Found:
              |""".trimMargin() + _existingOrders)
        }
        // The order_lines check expects qty and vatRate with REAL affinity and the monetary
        // columns as INTEGER. Changing qty to INTEGER in one place only would fail here.
        val _columnsOrderLines: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOrderLines.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("orderId", TableInfo.Column("orderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("productId", TableInfo.Column("productId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("fiscalDeptId", TableInfo.Column("fiscalDeptId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("qty", TableInfo.Column("qty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("unitCents", TableInfo.Column("unitCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("discountCents", TableInfo.Column("discountCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("vatRate", TableInfo.Column("vatRate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("isReturn", TableInfo.Column("isReturn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("sentToKitchen", TableInfo.Column("sentToKitchen", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderLines.put("course", TableInfo.Column("course", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOrderLines: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesOrderLines: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesOrderLines.add(TableInfo.Index("index_order_lines_orderId", false,
            listOf("orderId"), listOf("ASC")))
        val _infoOrderLines: TableInfo = TableInfo("order_lines", _columnsOrderLines, _foreignKeysOrderLines, _indicesOrderLines)
        val _existingOrderLines: TableInfo = read(connection, "order_lines")
        if (!_infoOrderLines.equals(_existingOrderLines)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |order_lines(it.cytelin.pos.data.OrderLine).
              | Expected:
              |""".trimMargin() + _infoOrderLines + """
              |
              | Found:
              |""".trimMargin() + _existingOrderLines)
        }
        // order_quotas is checked with an empty index set, which matches the DDL creating no index
        // for it.
        val _columnsOrderQuotas: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsOrderQuotas.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderQuotas.put("orderId", TableInfo.Column("orderId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderQuotas.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderQuotas.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderQuotas.put("amountCents", TableInfo.Column("amountCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderQuotas.put("paid", TableInfo.Column("paid", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderQuotas.put("locked", TableInfo.Column("locked", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOrderQuotas.put("receiptId", TableInfo.Column("receiptId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOrderQuotas: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesOrderQuotas: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoOrderQuotas: TableInfo = TableInfo("order_quotas", _columnsOrderQuotas, _foreignKeysOrderQuotas, _indicesOrderQuotas)
        val _existingOrderQuotas: TableInfo = read(connection, "order_quotas")
        if (!_infoOrderQuotas.equals(_existingOrderQuotas)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |order_quotas(it.cytelin.pos.data.OrderQuota).
              | Expected:
              |""".trimMargin() + _infoOrderQuotas + """
              |
              | Found:
              |""".trimMargin() + _existingOrderQuotas)
        }
        // The receipts check covers two nullable columns, orderId and voidedAt, and two defaulted
        // ones, covers and note.
        val _columnsReceipts: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsReceipts.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("number", TableInfo.Column("number", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("dateTime", TableInfo.Column("dateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("totalCents", TableInfo.Column("totalCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("discountCents", TableInfo.Column("discountCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("changeCents", TableInfo.Column("changeCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("orderType", TableInfo.Column("orderType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("label", TableInfo.Column("label", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("orderId", TableInfo.Column("orderId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("docType", TableInfo.Column("docType", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("voided", TableInfo.Column("voided", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // voidedAt is the nullable companion of the NOT NULL voided flag. Both flags must stay as
        // declared for the receipts check to pass.
        _columnsReceipts.put("voidedAt", TableInfo.Column("voidedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("fiscalNumber", TableInfo.Column("fiscalNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("zNumber", TableInfo.Column("zNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("covers", TableInfo.Column("covers", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsReceipts.put("note", TableInfo.Column("note", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReceipts: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesReceipts: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesReceipts.add(TableInfo.Index("index_receipts_dateTime", false,
            listOf("dateTime"), listOf("ASC")))
        val _infoReceipts: TableInfo = TableInfo("receipts", _columnsReceipts, _foreignKeysReceipts, _indicesReceipts)
        val _existingReceipts: TableInfo = read(connection, "receipts")
        if (!_infoReceipts.equals(_existingReceipts)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |receipts(it.cytelin.pos.data.Receipt).
              | Expected:
              |""".trimMargin() + _infoReceipts + """
              |
              | Found:
              |""".trimMargin() + _existingReceipts)
        }
        // Every receipt_lines column except productId is checked as NOT NULL, including the copied
        // category and fiscal department text.
        val _columnsReceiptLines: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsReceiptLines.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("receiptId", TableInfo.Column("receiptId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("productId", TableInfo.Column("productId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("categoryId", TableInfo.Column("categoryId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("categoryName", TableInfo.Column("categoryName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("fiscalDeptNumber", TableInfo.Column("fiscalDeptNumber", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("fiscalDeptName", TableInfo.Column("fiscalDeptName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("qty", TableInfo.Column("qty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("unitCents", TableInfo.Column("unitCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("discountCents", TableInfo.Column("discountCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("totalCents", TableInfo.Column("totalCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("vatRate", TableInfo.Column("vatRate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsReceiptLines.put("isReturn", TableInfo.Column("isReturn", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysReceiptLines: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesReceiptLines: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesReceiptLines.add(TableInfo.Index("index_receipt_lines_receiptId", false,
            listOf("receiptId"), listOf("ASC")))
        val _infoReceiptLines: TableInfo = TableInfo("receipt_lines", _columnsReceiptLines, _foreignKeysReceiptLines, _indicesReceiptLines)
        val _existingReceiptLines: TableInfo = read(connection, "receipt_lines")
        if (!_infoReceiptLines.equals(_existingReceiptLines)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |receipt_lines(it.cytelin.pos.data.ReceiptLine).
              | Expected:
              |""".trimMargin() + _infoReceiptLines + """
              |
              | Found:
              |""".trimMargin() + _existingReceiptLines)
        }
        // The payments check is small: five NOT NULL columns and the receiptId index.
        val _columnsPayments: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPayments.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("receiptId", TableInfo.Column("receiptId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("method", TableInfo.Column("method", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("amountCents", TableInfo.Column("amountCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPayments.put("ref", TableInfo.Column("ref", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPayments: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesPayments: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesPayments.add(TableInfo.Index("index_payments_receiptId", false,
            listOf("receiptId"), listOf("ASC")))
        val _infoPayments: TableInfo = TableInfo("payments", _columnsPayments, _foreignKeysPayments, _indicesPayments)
        val _existingPayments: TableInfo = read(connection, "payments")
        if (!_infoPayments.equals(_existingPayments)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |payments(it.cytelin.pos.data.Payment).
              | Expected:
              |""".trimMargin() + _infoPayments + """
              |
              | Found:
              |""".trimMargin() + _existingPayments)
        }
        // settings uses key, not id, as the column at primary-key position 1. It is the only table
        // here whose bookkeeping columns all expect the default "0".
        val _columnsSettings: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsSettings.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("value", TableInfo.Column("value", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsSettings.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSettings: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesSettings: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoSettings: TableInfo = TableInfo("settings", _columnsSettings, _foreignKeysSettings, _indicesSettings)
        val _existingSettings: TableInfo = read(connection, "settings")
        if (!_infoSettings.equals(_existingSettings)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |settings(it.cytelin.pos.data.Setting).
              | Expected:
              |""".trimMargin() + _infoSettings + """
              |
              | Found:
              |""".trimMargin() + _existingSettings)
        }
        // The customers check lists every address and tax field as NOT NULL with no default,
        // matching the DDL.
        val _columnsCustomers: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsCustomers.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("firstName", TableInfo.Column("firstName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("lastName", TableInfo.Column("lastName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("vatCountry", TableInfo.Column("vatCountry", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("vatNumber", TableInfo.Column("vatNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("fiscalCode", TableInfo.Column("fiscalCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("street", TableInfo.Column("street", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("civic", TableInfo.Column("civic", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("cap", TableInfo.Column("cap", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("town", TableInfo.Column("town", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("province", TableInfo.Column("province", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("country", TableInfo.Column("country", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("sdiCode", TableInfo.Column("sdiCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("pec", TableInfo.Column("pec", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("phone", TableInfo.Column("phone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("email", TableInfo.Column("email", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("notes", TableInfo.Column("notes", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCustomers.put("version", TableInfo.Column("version", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCustomers: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesCustomers: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoCustomers: TableInfo = TableInfo("customers", _columnsCustomers, _foreignKeysCustomers, _indicesCustomers)
        val _existingCustomers: TableInfo = read(connection, "customers")
        if (!_infoCustomers.equals(_existingCustomers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |customers(it.cytelin.pos.data.Customer).
              | Expected:
              |""".trimMargin() + _infoCustomers + """
              |
              | Found:
              |""".trimMargin() + _existingCustomers)
        }
        // The invoices check has five nullable columns: customerId, receiptId, relatedId,
        // relatedDate and sentAt. Only note has a default, '' quoted.
        val _columnsInvoices: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInvoices.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("year", TableInfo.Column("year", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("series", TableInfo.Column("series", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("seq", TableInfo.Column("seq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("number", TableInfo.Column("number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("date", TableInfo.Column("date", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("customerId", TableInfo.Column("customerId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("customerName", TableInfo.Column("customerName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("customerVat", TableInfo.Column("customerVat", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("customerFiscalCode", TableInfo.Column("customerFiscalCode", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("customerAddress", TableInfo.Column("customerAddress", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("customerSdi", TableInfo.Column("customerSdi", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("customerPec", TableInfo.Column("customerPec", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("customerPhone", TableInfo.Column("customerPhone", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("customerEmail", TableInfo.Column("customerEmail", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("netCents", TableInfo.Column("netCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("vatCents", TableInfo.Column("vatCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("totalCents", TableInfo.Column("totalCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("causale", TableInfo.Column("causale", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("receiptId", TableInfo.Column("receiptId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("relatedId", TableInfo.Column("relatedId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("relatedNumber", TableInfo.Column("relatedNumber", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("relatedDate", TableInfo.Column("relatedDate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("sendSeq", TableInfo.Column("sendSeq", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("fileName", TableInfo.Column("fileName", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("xml", TableInfo.Column("xml", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoices.put("note", TableInfo.Column("note", "TEXT", true, 0, "''", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInvoices: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesInvoices: MutableSet<TableInfo.Index> = LinkedHashSet()
        // Two indexes are expected on invoices, one on date and one on receiptId. The set must
        // hold both for the check to pass.
        _indicesInvoices.add(TableInfo.Index("index_invoices_date", false, listOf("date"),
            listOf("ASC")))
        _indicesInvoices.add(TableInfo.Index("index_invoices_receiptId", false,
            listOf("receiptId"), listOf("ASC")))
        val _infoInvoices: TableInfo = TableInfo("invoices", _columnsInvoices, _foreignKeysInvoices, _indicesInvoices)
        val _existingInvoices: TableInfo = read(connection, "invoices")
        if (!_infoInvoices.equals(_existingInvoices)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |invoices(it.cytelin.pos.data.Invoice).
              | Expected:
              |""".trimMargin() + _infoInvoices + """
              |
              | Found:
              |""".trimMargin() + _existingInvoices)
        }
        // invoice_lines is checked with its invoiceId index and no defaults at all.
        val _columnsInvoiceLines: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsInvoiceLines.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoiceLines.put("invoiceId", TableInfo.Column("invoiceId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoiceLines.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoiceLines.put("description", TableInfo.Column("description", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoiceLines.put("qty", TableInfo.Column("qty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoiceLines.put("grossCents", TableInfo.Column("grossCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoiceLines.put("netCents", TableInfo.Column("netCents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoiceLines.put("vatRate", TableInfo.Column("vatRate", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsInvoiceLines.put("nature", TableInfo.Column("nature", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysInvoiceLines: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesInvoiceLines: MutableSet<TableInfo.Index> = LinkedHashSet()
        _indicesInvoiceLines.add(TableInfo.Index("index_invoice_lines_invoiceId", false,
            listOf("invoiceId"), listOf("ASC")))
        val _infoInvoiceLines: TableInfo = TableInfo("invoice_lines", _columnsInvoiceLines, _foreignKeysInvoiceLines, _indicesInvoiceLines)
        val _existingInvoiceLines: TableInfo = read(connection, "invoice_lines")
        if (!_infoInvoiceLines.equals(_existingInvoiceLines)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |invoice_lines(it.cytelin.pos.data.InvoiceLine).
              | Expected:
              |""".trimMargin() + _infoInvoiceLines + """
              |
              | Found:
              |""".trimMargin() + _existingInvoiceLines)
        }
        // The printers check has no version column, matching the printers DDL, which also lacks
        // one.
        val _columnsPrinters: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsPrinters.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("ip", TableInfo.Column("ip", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("port", TableInfo.Column("port", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("paperMm", TableInfo.Column("paperMm", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPrinters.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPrinters: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesPrinters: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoPrinters: TableInfo = TableInfo("printers", _columnsPrinters, _foreignKeysPrinters, _indicesPrinters)
        val _existingPrinters: TableInfo = read(connection, "printers")
        if (!_infoPrinters.equals(_existingPrinters)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |printers(it.cytelin.pos.data.NetPrinter).
              | Expected:
              |""".trimMargin() + _infoPrinters + """
              |
              | Found:
              |""".trimMargin() + _existingPrinters)
        }
        // stock_levels is the only table here keyed on productId instead of id.
        val _columnsStockLevels: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        // productId takes primary-key position 1, which matches PRIMARY KEY(`productId`) in the
        // DDL.
        _columnsStockLevels.put("productId", TableInfo.Column("productId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockLevels.put("quantity", TableInfo.Column("quantity", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockLevels.put("minLevel", TableInfo.Column("minLevel", "REAL", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockLevels.put("stockSince", TableInfo.Column("stockSince", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The null default matches the DDL, where version here has no DEFAULT clause, unlike the
        // version columns of most other tables.
        _columnsStockLevels.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStockLevels: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesStockLevels: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoStockLevels: TableInfo = TableInfo("stock_levels", _columnsStockLevels, _foreignKeysStockLevels, _indicesStockLevels)
        val _existingStockLevels: TableInfo = read(connection, "stock_levels")
        if (!_infoStockLevels.equals(_existingStockLevels)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stock_levels(it.cytelin.pos.data.StockLevel).
              | Expected:
              |""".trimMargin() + _infoStockLevels + """
              |
              | Found:
              |""".trimMargin() + _existingStockLevels)
        }
        // stock_moves_out is checked with externalId as its key and sentAt as its one nullable
        // column.
        val _columnsStockMovesOut: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsStockMovesOut.put("externalId", TableInfo.Column("externalId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockMovesOut.put("productId", TableInfo.Column("productId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockMovesOut.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockMovesOut.put("qty", TableInfo.Column("qty", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockMovesOut.put("subReason", TableInfo.Column("subReason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockMovesOut.put("note", TableInfo.Column("note", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockMovesOut.put("dateTime", TableInfo.Column("dateTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockMovesOut.put("sentAt", TableInfo.Column("sentAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsStockMovesOut.put("error", TableInfo.Column("error", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysStockMovesOut: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesStockMovesOut: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoStockMovesOut: TableInfo = TableInfo("stock_moves_out", _columnsStockMovesOut, _foreignKeysStockMovesOut, _indicesStockMovesOut)
        val _existingStockMovesOut: TableInfo = read(connection, "stock_moves_out")
        if (!_infoStockMovesOut.equals(_existingStockMovesOut)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |stock_moves_out(it.cytelin.pos.data.StockMoveOut).
              | Expected:
              |""".trimMargin() + _infoStockMovesOut + """
              |
              | Found:
              |""".trimMargin() + _existingStockMovesOut)
        }
        // The menus check is last; passing it means every table matched.
        val _columnsMenus: MutableMap<String, TableInfo.Column> = LinkedHashMap()
        _columnsMenus.put("id", TableInfo.Column("id", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("discount1Cents", TableInfo.Column("discount1Cents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("discount2Cents", TableInfo.Column("discount2Cents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("discount3Cents", TableInfo.Column("discount3Cents", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("slots", TableInfo.Column("slots", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("deleted", TableInfo.Column("deleted", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMenus.put("dirty", TableInfo.Column("dirty", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // As in stock_levels, version in menus is expected with no default, so a DEFAULT 0 added
        // to the menus DDL alone would fail here.
        _columnsMenus.put("version", TableInfo.Column("version", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMenus: MutableSet<TableInfo.ForeignKey> = LinkedHashSet()
        val _indicesMenus: MutableSet<TableInfo.Index> = LinkedHashSet()
        val _infoMenus: TableInfo = TableInfo("menus", _columnsMenus, _foreignKeysMenus, _indicesMenus)
        val _existingMenus: TableInfo = read(connection, "menus")
        if (!_infoMenus.equals(_existingMenus)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |menus(it.cytelin.pos.data.Menu).
              | Expected:
              |""".trimMargin() + _infoMenus + """
              |
              | Found:
              |""".trimMargin() + _existingMenus)
        }
        // The open continues only when all twenty-two tables have matched. The null message
        // signals that no mismatch was found.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * The tracker lists the tables whose writes are watched, so observed queries re-run when those
   * tables change.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    // The shadow table map is empty, because no FTS table stands in for another table in this
    // schema.
    val _shadowTablesMap: MutableMap<String, String> = LinkedHashMap()
    // The view map is empty, because no database views are declared. With views, each would list
    // the base tables whose changes invalidate it.
    val _viewTables: MutableMap<String, Set<String>> = LinkedHashMap()
    // The table names must match the created tables. A table missing here would still store data,
    // but changes to it would never invalidate observed queries.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "vat_rates", "fiscal_depts",
        "centers", "categories", "products", "variants", "rooms", "tables", "orders", "order_lines",
        "order_quotas", "receipts", "receipt_lines", "payments", "settings", "customers", "invoices",
        "invoice_lines", "printers", "stock_levels", "stock_moves_out", "menus")
  }

  /**
   * This deletes all rows from the database while keeping the tables, the indexes and
   * room_master_table.
   */
  public override fun clearAllTables() {
    // The false argument says no foreign keys need handling while clearing, which matches the
    // empty foreign-key sets checked in onValidateSchema. Rows are deleted from each listed table;
    // the tables themselves stay.
    super.performClear(false, "vat_rates", "fiscal_depts", "centers", "categories", "products",
        "variants", "rooms", "tables", "orders", "order_lines", "order_quotas", "receipts",
        "receipt_lines", "payments", "settings", "customers", "invoices", "invoice_lines", "printers",
        "stock_levels", "stock_moves_out", "menus")
  }

  /**
   * Room uses this map to learn which type converter classes each DAO needs, so converter
   * instances supplied when building the database can be matched to PosDao.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = LinkedHashMap()
    // PosDao is the only DAO, so the map has one entry. Its converter list comes from PosDao_Impl
    // itself.
    _typeConvertersMap.put(PosDao::class, PosDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * The set is empty, so Room expects no auto-migration spec objects when the database is built.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = LinkedHashSet()
    return _autoMigrationSpecsSet
  }

  /**
   * No migrations are produced here, so moving from an older schema version relies on migrations
   * supplied elsewhere when the database is built, or on Room's destructive rebuild path.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = ArrayList()
    return _autoMigrations
  }

  /**
   * Every call returns the single lazily built PosDao_Impl, so all callers share one DAO instance
   * for the life of this database object.
   */
  public override fun dao(): PosDao = _posDao.value
}
