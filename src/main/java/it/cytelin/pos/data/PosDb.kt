/*
 * Defines the app's Room database: the entity list and schema version, the single DAO accessor,
 * and the chain of SQL migrations that upgrade an existing file step by step from version 2 to 22.
 * create() is the entry point. It builds the database on the file esys.db, registers every
 * migration and lets only version 1 be dropped and rebuilt. Each migration is an object in the
 * companion whose migrate() runs raw SQL against the open SupportSQLiteDatabase. Most only add
 * columns with defaults, while 3→4 and 7→8 also move existing data into new tables. The shared
 * SYNC_TABLES list feeds the 10→11 step.
 */
package it.cytelin.pos.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

/**
 * The version here must equal the end version of the last migration passed to create(). After
 * migrating, Room checks that the resulting tables match these entities, so every CREATE TABLE,
 * ADD COLUMN and index below has to reproduce the entity columns, types and nullability exactly.
 */
@Database(
    entities = [
        VatRate::class, FiscalDept::class, Center::class, Category::class,
        Product::class, Variant::class, Menu::class,
        Order::class, OrderLine::class, Payment::class, OrderQuota::class,
        Customer::class, Invoice::class, InvoiceLine::class,
        NetPrinter::class,
        DiningRoom::class, DiningTable::class, Receipt::class, ReceiptLine::class,
        Setting::class,
        StockLevel::class, StockMoveOut::class,
    ],
    version = 22,
    exportSchema = false,
)
/**
 * Room generates the concrete subclass, and create() below builds an instance of it.
 */
abstract class PosDb : RoomDatabase() {
    /**
     * Single access point for queries; Room generates the DAO implementation.
     */
    abstract fun dao(): PosDao

    /**
     * Holds each migration as a public value next to the builder that registers them all.
     */
    companion object {
        /** Le tabelle di dominio sincronizzate (tutte con `version`). */
        private val SYNC_TABLES = listOf(
            "vat_rates", "fiscal_depts", "centers", "categories", "products",
            "variants", "rooms", "tables", "customers",
        )

        /**
         * v2 → v3: flag preferito sugli articoli. Non distruttiva: la colonna
         * ha default `0` (= non preferito) e non tocca dati esistenti.
         */
        val MIGRATION_2_3 = object : Migration(2, 3) {
            // SQLite requires a non-null default when a NOT NULL column is added to an existing
            // table. Without DEFAULT 0 this statement would fail on a populated database.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE products ADD COLUMN favorite INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * v3 → v4: sale. Per i tavoli esistenti si crea una sala "Sala" e vi
         * si aggancia ogni tavolo.
         */
        val MIGRATION_3_4 = object : Migration(3, 4) {
            // Order matters here. The rooms table and the tables.roomId column must exist before
            // the insert and the update that fill them.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `rooms` (" +
                        "`id` TEXT NOT NULL, `name` TEXT NOT NULL, `position` INTEGER NOT NULL, " +
                        "`tableCount` INTEGER NOT NULL, `firstNumber` INTEGER NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))"
                )
                // Nullable, so existing rows hold null until the update at the end of this
                // migration runs.
                db.execSQL("ALTER TABLE `tables` ADD COLUMN `roomId` TEXT")
                // One id from newId() is shared by the inserted room and every table, which is how
                // the update links them; it is spliced into the SQL text as a quoted literal.
                // Worked example for the insert: active tables numbered 3 to 7 give firstNumber 3
                // and tableCount 7 − 3 + 1 = 5. With no active table the aggregates are null, so
                // firstNumber becomes 1 and tableCount becomes MAX(1, 0 − 1 + 1) = 1. The
                // aggregate SELECT returns exactly one row either way, so the room is always
                // created, with dirty 1.
                val roomId = newId()
                // tableCount/firstNumber derivati dai numeri dei tavoli attivi
                // (intervallo da MIN a MAX, almeno 1 tavolo).
                db.execSQL(
                    "INSERT INTO `rooms` (`id`, `name`, `position`, `tableCount`, `firstNumber`, " +
                        "`updatedAt`, `deleted`, `dirty`) " +
                        "SELECT '$roomId', 'Sala', 0, MAX(1, COALESCE(MAX(`number`), 0) - COALESCE(MIN(`number`), 1) + 1), " +
                        "COALESCE(MIN(`number`), 1), ${now()}, 0, 1 FROM `tables` WHERE `deleted` = 0"
                )
                // There is no WHERE clause, so deleted tables are attached to the new room too,
                // even though they did not count toward its range.
                db.execSQL("UPDATE `tables` SET `roomId` = '$roomId'")
            }
        }

        /**
         * v4 → v5: quote del conto (`order_quotas`). Nessun backfill
         * necessario.
         */
        val MIGRATION_4_5 = object : Migration(4, 5) {
            // Creates only the table, so existing orders simply have no quota rows; receiptId is
            // the one nullable column.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `order_quotas` (" +
                        "`id` TEXT NOT NULL, `orderId` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                        "`position` INTEGER NOT NULL, `amountCents` INTEGER NOT NULL, " +
                        "`paid` INTEGER NOT NULL, `locked` INTEGER NOT NULL, " +
                        "`receiptId` TEXT, PRIMARY KEY(`id`))"
                )
            }
        }

        /**
         * v5 → v6: scontrino collegato all'ordine.
         * Colonna nullable (scontrini vecchi → null).
         */
        val MIGRATION_5_6 = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `receipts` ADD COLUMN `orderId` TEXT")
            }
        }

        /**
         * v6 → v7: tipo documento sugli scontrini + anagrafica clienti +
         * fatture con le loro righe. Non distruttiva: valore di default vuoto
         * per gli scontrini esistenti + tabelle nuove.
         */
        val MIGRATION_6_7 = object : Migration(6, 7) {
            // customerId on invoices and invoiceId on invoice_lines are plain text columns with no
            // foreign-key constraint, so the three tables are created independently.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `receipts` ADD COLUMN `docType` TEXT NOT NULL DEFAULT ''")
                // customers has no version column yet; it is added along with the other synced
                // tables in 10→11.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `customers` (" +
                        "`id` TEXT NOT NULL, `name` TEXT NOT NULL, `firstName` TEXT NOT NULL, " +
                        "`lastName` TEXT NOT NULL, `vatCountry` TEXT NOT NULL, `vatNumber` TEXT NOT NULL, " +
                        "`fiscalCode` TEXT NOT NULL, `street` TEXT NOT NULL, `civic` TEXT NOT NULL, " +
                        "`cap` TEXT NOT NULL, `town` TEXT NOT NULL, `province` TEXT NOT NULL, " +
                        "`country` TEXT NOT NULL, `sdiCode` TEXT NOT NULL, `pec` TEXT NOT NULL, " +
                        "`phone` TEXT NOT NULL, `email` TEXT NOT NULL, `notes` TEXT NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, " +
                        "`dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                // Fatture: numerazione per anno+serie+seq, anagrafica cliente
                // copiata nella fattura. Indici: ricerca per data, e lookup
                // fattura↔scontrino.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `invoices` (" +
                        "`id` TEXT NOT NULL, `type` TEXT NOT NULL, `year` INTEGER NOT NULL, " +
                        "`series` TEXT NOT NULL, `seq` INTEGER NOT NULL, `number` TEXT NOT NULL, " +
                        "`date` INTEGER NOT NULL, `customerId` TEXT, " +
                        "`customerName` TEXT NOT NULL, `customerVat` TEXT NOT NULL, " +
                        "`customerFiscalCode` TEXT NOT NULL, `customerAddress` TEXT NOT NULL, " +
                        "`customerSdi` TEXT NOT NULL, `customerPec` TEXT NOT NULL, " +
                        "`customerPhone` TEXT NOT NULL, `customerEmail` TEXT NOT NULL, " +
                        "`netCents` INTEGER NOT NULL, `vatCents` INTEGER NOT NULL, " +
                        "`totalCents` INTEGER NOT NULL, `causale` TEXT NOT NULL, " +
                        "`receiptId` TEXT, `relatedId` TEXT, `relatedNumber` TEXT NOT NULL, " +
                        "`relatedDate` INTEGER, `sendSeq` INTEGER NOT NULL, " +
                        "`fileName` TEXT NOT NULL, `xml` TEXT NOT NULL, `sentAt` INTEGER, " +
                        "`updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, " +
                        "`dirty` INTEGER NOT NULL, PRIMARY KEY(`id`))"
                )
                // Index names follow Room's index_<table>_<column> pattern, and Room's
                // post-migration schema check compares them against the indices declared on the
                // entities.
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_invoices_date` ON `invoices` (`date`)")
                db.execSQL("CREATE INDEX IF NOT EXISTS `index_invoices_receiptId` ON `invoices` (`receiptId`)")
                // qty and vatRate are REAL and can hold fractional values, while amounts are
                // integer cents.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `invoice_lines` (" +
                        "`id` TEXT NOT NULL, `invoiceId` TEXT NOT NULL, `position` INTEGER NOT NULL, " +
                        "`description` TEXT NOT NULL, `qty` REAL NOT NULL, `grossCents` INTEGER NOT NULL, " +
                        "`netCents` INTEGER NOT NULL, `vatRate` REAL NOT NULL, " +
                        "`nature` TEXT NOT NULL, PRIMARY KEY(`id`))"
                )
                // Serves loading an invoice's lines by invoiceId.
                db.execSQL(
                    "CREATE INDEX IF NOT EXISTS `index_invoice_lines_invoiceId` ON `invoice_lines` (`invoiceId`)"
                )
            }
        }

        /**
         * v7 → v8: anagrafica stampanti + assegnazione per reparto.
         * Migrazione dai dati fissi: la stampante unica nelle settings
         * ('printer_ip'/'printer_port') e le stampanti per reparto diventano
         * record; quella unica diventa la stampante di cassa ('cash_printer').
         */
        val MIGRATION_7_8 = object : Migration(7, 8) {
            // Runs in three phases: schema changes, then reading the legacy settings and centers,
            // then writing printer rows and links. The reads see the settings table as it is at
            // v8, with only key and value columns, which the two-column INSERT at the end also
            // relies on.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `printers` (" +
                        "`id` TEXT NOT NULL, `name` TEXT NOT NULL, `ip` TEXT NOT NULL, " +
                        "`port` INTEGER NOT NULL, `paperMm` INTEGER NOT NULL, " +
                        "`position` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, " +
                        "`deleted` INTEGER NOT NULL, `dirty` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))"
                )
                // Added before the loop below, which fills it for each migrated center; centers
                // without an address keep null.
                db.execSQL("ALTER TABLE `centers` ADD COLUMN `printerId` TEXT")
                // Every existing center starts with one copy.
                db.execSQL("ALTER TABLE `centers` ADD COLUMN `copies` INTEGER NOT NULL DEFAULT 1")
                // Left null for all existing products; nothing in this migration fills it.
                db.execSQL("ALTER TABLE `products` ADD COLUMN `centerId` TEXT") // uscita per prodotto

                // A single value from now() is used as updatedAt for every printer inserted here.
                var t = now()
                // This paper width applies to all migrated printers. Only the exact stored text
                // "58" yields 58; a missing row, any other text or a padded value such as " 58"
                // yields 80.
                val paperMm = db.query("SELECT `value` FROM `settings` WHERE `key` = 'paper_mm'")
                    .use { c -> if (c.moveToFirst() && c.getString(0) == "58") 58 else 80 }
                // Stays empty when there is no printer_ip row, and in that case no cash printer is
                // created.
                var legacyIp = ""
                // Used when printer_port is missing or unparsable.
                var legacyPort = 9100
                db.query(
                    "SELECT `key`, `value` FROM `settings` WHERE `key` IN ('printer_ip', 'printer_port')"
                ).use { c ->
                    while (c.moveToNext()) {
                        // Because of the IN filter, any row that is not printer_ip must be
                        // printer_port. Its value is trimmed and parsed, and text that is not an
                        // integer, such as "abc", falls back to 9100.
                        if (c.getString(0) == "printer_ip") {
                            legacyIp = c.getString(1).trim()
                        } else {
                            legacyPort = c.getString(1).trim().toIntOrNull() ?: 9100
                        }
                    }
                }
                // Shared ordering counter. When a cash printer exists it takes position 0 and the
                // center printers follow from 1; otherwise they start at 0.
                var position = 0
                var cashPrinterId: String? = null
                // The legacy address becomes a printer named Cassa, inserted with dirty 1 and with
                // bound parameters rather than spliced text.
                if (legacyIp.isNotEmpty()) {
                    val id = newId()
                    db.execSQL(
                        "INSERT INTO `printers` (`id`, `name`, `ip`, `port`, `paperMm`, " +
                            "`position`, `updatedAt`, `deleted`, `dirty`) " +
                            "VALUES (?, 'Cassa', ?, ?, ?, ?, ?, 0, 1)",
                        arrayOf<Any>(id, legacyIp, legacyPort, paperMm, position++, t)
                    )
                    // Kept so the cash_printer setting can point at this row once the centers are
                    // done.
                    cashPrinterId = id
                }

                // Local holder for one center's legacy printer fields; centerId links the new
                // printer back to its center.
                data class Old(val centerId: String, val name: String, val ip: String, val port: Int)

                // Rows are collected first, and use closes the cursor before any insert or update
                // touches the database.
                val olds = mutableListOf<Old>()
                // Only live centers with a non-empty ip are migrated. Each gets its own printer,
                // even when two centers share the same address and port.
                db.query(
                    "SELECT `id`, `name`, `ip`, `port` FROM `centers` WHERE `deleted` = 0 AND `ip` <> ''"
                ).use { c ->
                    while (c.moveToNext()) {
                        olds += Old(c.getString(0), c.getString(1), c.getString(2).trim(), c.getInt(3))
                    }
                }
                // Each printer takes the center's name and a fresh id, and the center's printerId
                // is then set to that id.
                for (old in olds) {
                    val printerId = newId()
                    db.execSQL(
                        "INSERT INTO `printers` (`id`, `name`, `ip`, `port`, `paperMm`, " +
                            "`position`, `updatedAt`, `deleted`, `dirty`) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, 0, 1)",
                        arrayOf<Any>(printerId, old.name, old.ip, old.port, paperMm, position++, t)
                    )
                    db.execSQL(
                        "UPDATE `centers` SET `printerId` = ? WHERE `id` = ?",
                        arrayOf<Any>(printerId, old.centerId)
                    )
                }
                // INSERT OR REPLACE overwrites any existing cash_printer value. With no legacy ip
                // the setting is left untouched, and the old printer_ip and printer_port rows are
                // never removed.
                if (cashPrinterId != null) {
                    db.execSQL(
                        "INSERT OR REPLACE INTO `settings` (`key`, `value`) VALUES ('cash_printer', ?)",
                        arrayOf<Any>(cashPrinterId)
                    )
                }
            }
        }

        /**
         * v8 -> v9: ordine al tavolo in portate.
         * Ogni riga porta la portata (default 1); ogni conto tiene la portata
         * chiamata (default 0) e quante portate totali (default 3).
         * Migrazione non distruttiva: default sulle righe e sui conti esistenti.
         */
        val MIGRATION_8_9 = object : Migration(8, 9) {
            // Three independent ALTERs; existing rows receive the column defaults, so no UPDATE is
            // needed.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `order_lines` ADD COLUMN `course` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `calledCourse` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `courseCount` INTEGER NOT NULL DEFAULT 3")
            }
        }

        /**
         * v9 -> v10: riferimento sull'incasso. Non distruttiva: default vuoto
         * sugli incassi esistenti.
         */
        val MIGRATION_9_10 = object : Migration(9, 10) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `payments` ADD COLUMN `ref` TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * v10 -> v11: versioning per il sync. Le tabelle di dominio
         * ereditano version=0; le settings ricevono anche updatedAt e dirty.
         */
        val MIGRATION_10_11 = object : Migration(10, 11) {
            // A table missing from SYNC_TABLES does not get version here. menus is created later
            // with version already in its CREATE TABLE, so it does not rely on this loop.
            override fun migrate(db: SupportSQLiteDatabase) {
                for (table in SYNC_TABLES) {
                    db.execSQL("ALTER TABLE `$table` ADD COLUMN `version` INTEGER NOT NULL DEFAULT 0")
                }
                // Existing settings rows get updatedAt 0 and dirty 0, so none is flagged dirty
                // after the upgrade.
                db.execSQL("ALTER TABLE `settings` ADD COLUMN `updatedAt` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `settings` ADD COLUMN `dirty` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `settings` ADD COLUMN `version` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * v11 -> v12: numero di coperti sull'ordine e sullo scontrino.
         * Default 0.
         */
        val MIGRATION_11_12 = object : Migration(11, 12) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `covers` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `receipts` ADD COLUMN `covers` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * v12 -> v13: conteggi dei coperti sull'ordine (testo). La colonna
         * `covers` resta; default '' per gli ordini pre-esistenti.
         */
        val MIGRATION_12_13 = object : Migration(12, 13) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `coverCounts` TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * v13 -> v14: livelli di giacenza per prodotto.
         */
        val MIGRATION_13_14 = object : Migration(13, 14) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Keyed by productId, so a product has at most one stock row; minLevel is the only
                // nullable value.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `stock_levels` (" +
                        "`productId` TEXT NOT NULL, `quantity` REAL NOT NULL, " +
                        "`minLevel` REAL, `stockSince` INTEGER NOT NULL, " +
                        "`version` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`productId`))"
                )
            }
        }

        /**
         * v14 -> v15: coda in uscita dei movimenti magazzino.
         * externalId come chiave; sentAt null = da inviare.
         */
        val MIGRATION_14_15 = object : Migration(14, 15) {
            // externalId is the primary key, so each move is stored once. error is required text,
            // while sentAt is nullable.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `stock_moves_out` (" +
                        "`externalId` TEXT NOT NULL, `productId` TEXT NOT NULL, " +
                        "`reason` TEXT NOT NULL, `qty` REAL NOT NULL, " +
                        "`subReason` TEXT NOT NULL, `note` TEXT NOT NULL, " +
                        "`dateTime` INTEGER NOT NULL, `sentAt` INTEGER, " +
                        "`error` TEXT NOT NULL, " +
                        "PRIMARY KEY(`externalId`))"
                )
            }
        }

        /**
         * v15 -> v16: `shared` su categorie e articoli + `localPrice` sugli
         * articoli. Default 0: non distruttivo per i cataloghi esistenti.
         */
        val MIGRATION_15_16 = object : Migration(15, 16) {
            // Three independent column additions; every existing category and product reads 0 for
            // each of them.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `categories` ADD COLUMN `shared` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `shared` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `localPrice` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * v16 -> v17: note sullo scontrino. `orders.receiptNote`,
         * `receipts.note` e `invoices.note`. Non distruttivo, default vuoto.
         */
        val MIGRATION_16_17 = object : Migration(16, 17) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `orders` ADD COLUMN `receiptNote` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `receipts` ADD COLUMN `note` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `invoices` ADD COLUMN `note` TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * v17 -> v18: visibilita' del catalogo per canale (kiosk / cassa).
         * Categorie: `kioskVisible` (default 0) e `posVisible` (default 1);
         * prodotti: `kioskVis`/`posVis` (default 'auto').
         */
        val MIGRATION_17_18 = object : Migration(17, 18) {
            // Category flags are integers, while product settings are text, so product visibility
            // stores a word rather than 0 or 1.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `categories` ADD COLUMN `kioskVisible` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `categories` ADD COLUMN `posVisible` INTEGER NOT NULL DEFAULT 1")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `kioskVis` TEXT NOT NULL DEFAULT 'auto'")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `posVis` TEXT NOT NULL DEFAULT 'auto'")
            }
        }

        /**
         * v18 -> v19: `image` su categorie e articoli. Default vuoto.
         */
        val MIGRATION_18_19 = object : Migration(18, 19) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `categories` ADD COLUMN `image` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `image` TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * v19 -> v20: gruppi e posizione delle varianti; sui prodotti:
         * config varianti (ids/nascoste), prodotto di upgrade, menu e
         * suggerimenti kiosk. Sulle categorie: varianti. Nuova tabella `menus`.
         * Tutto non-null con default: dati vecchi intoccati.
         */
        val MIGRATION_19_20 = object : Migration(19, 20) {
            // GROUP is an SQL keyword, so `group` must be quoted with backticks here and in any
            // raw query that names this column.
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `variants` ADD COLUMN `group` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `variants` ADD COLUMN `position` INTEGER NOT NULL DEFAULT 0")
                // Copies each variant's code into position, so a variant with code 7 gets position
                // 7 and the starting order follows the codes. It must run after the column is
                // added on the line above.
                db.execSQL("UPDATE `variants` SET `position` = `code`") // ordine stabile iniziale
                // List columns default to the text '[]', and id columns default to empty text
                // rather than null.
                db.execSQL("ALTER TABLE `categories` ADD COLUMN `variantIds` TEXT NOT NULL DEFAULT '[]'")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `variantIds` TEXT NOT NULL DEFAULT '[]'")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `hiddenVariantIds` TEXT NOT NULL DEFAULT '[]'")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `upgradeProductId` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `menuId` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `kioskSuggest` INTEGER NOT NULL DEFAULT 0")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `kioskSuggestPos` INTEGER NOT NULL DEFAULT 0")
                // menus is created with its version column already present, since it is not in
                // SYNC_TABLES.
                db.execSQL(
                    "CREATE TABLE IF NOT EXISTS `menus` (" +
                        "`id` TEXT NOT NULL, `name` TEXT NOT NULL, " +
                        "`discount1Cents` INTEGER NOT NULL, " +
                        "`discount2Cents` INTEGER NOT NULL, " +
                        "`discount3Cents` INTEGER NOT NULL, " +
                        "`slots` TEXT NOT NULL, `position` INTEGER NOT NULL, " +
                        "`updatedAt` INTEGER NOT NULL, `deleted` INTEGER NOT NULL, " +
                        "`dirty` INTEGER NOT NULL, `version` INTEGER NOT NULL, " +
                        "PRIMARY KEY(`id`))"
                )
            }
        }

        /**
         * v20 -> v21: foto varianti e supplemento dell'upgrade sui prodotti.
         * Non-null con default.
         */
        val MIGRATION_20_21 = object : Migration(20, 21) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `variants` ADD COLUMN `image` TEXT NOT NULL DEFAULT ''")
                db.execSQL("ALTER TABLE `products` ADD COLUMN `upgradeExtraCents` INTEGER NOT NULL DEFAULT 0")
            }
        }

        /**
         * v21 -> v22: descrizione articolo (testo libero; stringa vuota =
         * assente). Default vuoto → dati vecchi intoccati.
         */
        val MIGRATION_21_22 = object : Migration(21, 22) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE `products` ADD COLUMN `description` TEXT NOT NULL DEFAULT ''")
            }
        }

        /**
         * Uses the application context, so the database holds only that context and not the
         * caller's. Room applies the registered migrations in sequence: a file at version 5 runs
         * 5→6, 6→7 and so on up to 22. An upgrade with no path through this list, other than from
         * version 1, makes Room throw when the database is opened, and a gap in the chain breaks
         * every upgrade that crosses it. Each call builds a separate instance over the same file.
         */
        fun create(context: Context): PosDb =
            Room.databaseBuilder(context.applicationContext, PosDb::class.java, "esys.db")
                .addMigrations(
                    MIGRATION_2_3, MIGRATION_3_4, MIGRATION_4_5, MIGRATION_5_6,
                    MIGRATION_6_7, MIGRATION_7_8, MIGRATION_8_9, MIGRATION_9_10,
                    MIGRATION_10_11, MIGRATION_11_12, MIGRATION_12_13, MIGRATION_13_14,
                    MIGRATION_14_15, MIGRATION_15_16, MIGRATION_16_17, MIGRATION_17_18,
                    MIGRATION_18_19, MIGRATION_19_20, MIGRATION_20_21, MIGRATION_21_22,
                )
                // Dalla v1 non c'è migrazione: il database viene ricreato da
                // zero (tutte le tabelle eliminate).
                .fallbackToDestructiveMigrationFrom(dropAllTables = true, 1)
                .build()
    }
}
