/*
 * Serializes the listed tables and the settings table into one versioned JSON object, and rebuilds
 * them from such an object. export reads every row through rows, which maps each cell to a JSON
 * value by its stored type. import reads the live schema through columns, wipes each table present
 * in the copy and reinserts its rows field by field, then upserts the settings. fingerprint hashes
 * the serialized JSON text rather than the database. Neither export nor import opens a transaction
 * itself.
 */
package it.cytelin.pos.data

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import it.cytelin.pos.core.Sync
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Snapshot del database come JSON.
 *
 * Esporta:
 *  - le tabelle elencate in TABLES
 *  - la tabella impostazioni, escluse le chiavi in SKIP_SETTINGS
 *
 * L'import cancella e ricrea le tabelle presenti nella copia; per le tabelle
 * gestite da Sync imposta dirty=0 e version=0.
 */
object Snapshot {

    /**
     * Written as "v". import accepts only 1..VERSION, so while this is 1 a copy with v=2 is
     * rejected, and so is a copy without "v", which reads as 0.
     */
    const val VERSION = 1

    /** Tabelle esportate, nell'ordine in cui vengono reimportate. */
    val TABLES = listOf(
        "vat_rates", "fiscal_depts",
        "printers", "centers", "categories", "products",
        "variants", "rooms", "tables", "customers",
    )

    /** Impostazioni escluse da esportazione e import. */
    private val SKIP_SETTINGS = setOf("pos_last_stan", "pos_paused")

    /** Costruisce il JSON della copia. version + appVersion per compatibilità. */
    fun export(db: SupportSQLiteDatabase, appVersion: String): JSONObject {
        val tables = JSONObject()
        for (t in TABLES) tables.put(t, rows(db, "SELECT * FROM `$t`"))

        val settings = JSONObject()
        db.query("SELECT `key`, value FROM settings").use { c ->
            while (c.moveToNext()) {
                val k = c.getString(0)
                if (k in SKIP_SETTINGS) continue
                // A NULL value is exported as an empty string, so import restores it as "" rather
                // than NULL.
                settings.put(k, c.getString(1) ?: "")
            }
        }
        return JSONObject()
            .put("v", VERSION)
            .put("appVersion", appVersion)
            .put("settings", settings)
            .put("tables", tables)
    }

    private fun rows(db: SupportSQLiteDatabase, sql: String): JSONArray {
        val out = JSONArray()
        db.query(sql).use { c ->
            while (c.moveToNext()) {
                val o = JSONObject()
                for (i in 0 until c.columnCount) {
                    val name = c.getColumnName(i)
                    // The JSON type follows each cell's stored SQLite type, not the declared
                    // column type; a BLOB cell is left out of the row, so import inserts that
                    // column without a value.
                    when (c.getType(i)) {
                        Cursor.FIELD_TYPE_NULL -> o.put(name, JSONObject.NULL)
                        Cursor.FIELD_TYPE_INTEGER -> o.put(name, c.getLong(i))
                        Cursor.FIELD_TYPE_FLOAT -> o.put(name, c.getDouble(i))
                        Cursor.FIELD_TYPE_STRING -> o.put(name, c.getString(i))
                        else -> {/* blob ignorati */}
                    }
                }
                out.put(o)
            }
        }
        return out
    }

    /** SHA-256 (hex) del contenuto del backup. Calcolato sui dati, non sul file. */
    fun fingerprint(o: JSONObject): String {
        val md = MessageDigest.getInstance("SHA-256")
        // Hashes the UTF-8 bytes of o.toString() and prints each byte as two lowercase hex digits,
        // giving 64 characters.
        return md.digest(o.toString().toByteArray())
            .joinToString("") { "%02x".format(it) }
    }

    /** Colonne esistenti di una tabella: l'import ignora i campi del JSON che
     *  non esistono nella tabella. */
    private fun columns(db: SupportSQLiteDatabase, table: String): Set<String> {
        val set = mutableSetOf<String>()
        db.query("PRAGMA table_info(`$table`)").use { c ->
            val ix = c.getColumnIndex("name")
            while (c.moveToNext()) set.add(c.getString(ix))
        }
        return set
    }

    /**
     * Ricostruisce le tabelle a partire da una copia JSON.
     * Restituisce il numero di righe importate.
     */
    fun import(db: SupportSQLiteDatabase, snapshot: JSONObject): Int {
        val v = snapshot.optInt("v", 0)
        require(v in 1..VERSION) { "Copia di una versione dell'app piu' recente: aggiornare l'app" }
        // Without "tables" no table is touched, but the settings below are still imported.
        val root = snapshot.optJSONObject("tables") ?: JSONObject()
        var total = 0
        for (t in TABLES) {
            // Tabella assente nella copia: resta invariata.
            val arr = root.optJSONArray(t) ?: continue
            val cols = columns(db, t)
            // Tabelle gestite da Sync: le righe importate risultano gia' sincronizzate.
            val synced = Sync.table(t) != null
            // Rows are deleted before any insert, so an empty array leaves the table empty.
            db.execSQL("DELETE FROM `$t`")
            for (i in 0 until arr.length()) {
                val o = arr.getJSONObject(i)
                val cv = ContentValues()
                val it = o.keys()
                while (it.hasNext()) {
                    val k = it.next()
                    // Campi nel JSON ma non piu' nello schema: ignorati.
                    if (k !in cols) continue
                    // Int and Long are stored as Long, Double as Double, Boolean as 1 or 0, any
                    // other Number as Double, and strings or nested JSON as their text.
                    when (val x = o.get(k)) {
                        JSONObject.NULL -> cv.putNull(k)
                        // Interi salvati come Long.
                        is Int -> cv.put(k, x.toLong())
                        is Long -> cv.put(k, x)
                        is Double -> cv.put(k, x)
                        is Boolean -> cv.put(k, if (x) 1L else 0L)
                        is Number -> cv.put(k, x.toDouble())
                        else -> cv.put(k, x.toString())
                    }
                }
                // These are set after the copied fields, so they override whatever values the copy
                // held.
                if (synced) {
                    if ("dirty" in cols) cv.put("dirty", 0L)
                    if ("version" in cols) cv.put("version", 0L)
                }
                // Column names and placeholders come from the same keySet. With REPLACE, two rows
                // in one array that collide on a unique key leave only the later one, yet total
                // counts both.
                val sql = "INSERT OR REPLACE INTO `$t` (" +
                    cv.keySet().joinToString(", ") { "`$it`" } +
                    ") VALUES (" + cv.keySet().joinToString(", ") { "?" } + ")"
                db.execSQL(sql, cv.keySet().map { cv[it] }.toTypedArray())
                total++
            }
        }
        // Impostazioni: upsert preservando le chiavi escluse.
        val s = snapshot.optJSONObject("settings") ?: JSONObject()
        val it = s.keys()
        while (it.hasNext()) {
            val k = it.next()
            if (k in SKIP_SETTINGS) continue
            val cv = ContentValues().apply {
                put("key", k)
                put("value", s.optString(k))
            }
            // Conflict algorithm 5 makes this an upsert; settings keys absent from the copy are
            // kept, unlike table rows.
            db.insert("settings", SQLiteDatabase.CONFLICT_REPLACE, cv)
        }
        // Counts table rows only, not settings.
        return total
    }
}
