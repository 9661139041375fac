/*
 * Moves rows between the local SQLite tables and the sync engine in both directions. For sending,
 * dirty and dirtyCount scan each table in Sync.TABLES that is not portal-only, plus the dirty
 * store settings, and dirty turns each row into an OutgoingRecord. After the server answers,
 * markSaved, markMerged or discard clear the flag, and each one acts only when updatedAt still
 * matches the value that was sent. For receiving, apply runs a whole batch in one transaction and
 * routes settings to applySetting and other entities to applyRow. Both check Sync.shouldApply
 * against the local dirty flag and version before they write. markAllDirty,
 * sendFormerDeviceSettings and replaceLocalCatalog reset the sync state in bulk.
 */
package it.cytelin.pos.data

import androidx.sqlite.db.SupportSQLiteDatabase
import it.cytelin.pos.core.Sync
import it.cytelin.pos.core.SyncTable
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Accesso diretto al DB per il motore di sync: legge i record `dirty` da inviare e applica i cambi ricevuti. */
class SyncStore(val db: PosDb) {

    /**
     * These are getters, not stored values, so each access asks the open helper for the database
     * again.
     */
    private val read get() = db.openHelper.readableDatabase
    private val write get() = db.openHelper.writableDatabase

    private fun columns(d: SupportSQLiteDatabase, table: String): Set<String> = columnInfo(d, table).keys

    /** Nome colonna -> NOT NULL (notnull != 0) per una tabella. */
    private fun columnInfo(d: SupportSQLiteDatabase, table: String): Map<String, Boolean> {
        val m = mutableMapOf<String, Boolean>()
        d.query("PRAGMA table_info(`$table`)").use { c ->
            val nameIdx = c.getColumnIndex("name"); val nnIdx = c.getColumnIndex("notnull")
            while (c.moveToNext()) m[c.getString(nameIdx)] = c.getInt(nnIdx) != 0
        }
        return m
    }

    /** Record modificati da inviare (`dirty=1`), al massimo `limit`, comprese le impostazioni del negozio. */
    suspend fun dirty(limit: Int, visibility: Boolean = false, upselling: Boolean = false, deviceCatalog: Boolean = false, priceLists: Boolean = false): List<OutgoingRecord> = withContext(Dispatchers.IO) {
        val out = mutableListOf<OutgoingRecord>()
        val d = read
        for (t in Sync.TABLES) {
            // Portal-only tables are never pushed, and the size check stops further queries once
            // the batch is full.
            if (t.portalOnly || out.size >= limit) continue
            // The LIMIT shrinks by what has already been collected: with limit 100 and 70 rows
            // taken from earlier tables, this table yields at most 30 rows, oldest updatedAt
            // first.
            d.query("SELECT * FROM `${t.entity}` WHERE dirty = 1 ORDER BY updatedAt LIMIT ${limit - out.size}").use { c ->
                while (c.moveToNext()) out += outgoing(t, c, visibility, upselling, deviceCatalog)
            }
        }
        // Settings have no SQL LIMIT because non-store keys are filtered in Kotlin. The loop
        // condition stops at limit instead, so filtered keys do not use up space in the batch.
        if (out.size < limit) d.query("SELECT `key`, value, updatedAt, version FROM settings WHERE dirty = 1 ORDER BY updatedAt").use { c ->
            while (c.moveToNext() && out.size < limit) {
                val key = c.getString(0)
                if (Sync.isStoreSetting(key) && !Sync.skipSettingOnPush(key, priceLists))
                    // The setting key becomes the record id, and the value is wrapped as a value
                    // field, with NULL sent as an empty string. deleted is always false for
                    // settings. Column 3 is version and column 2 is updatedAt, which matches the
                    // argument order used in outgoing.
                    out += OutgoingRecord("settings", key, c.getLong(3), c.getLong(2), false, JSONObject().put("value", c.getString(1) ?: ""))
            }
        }
        out
    }

    private fun outgoing(t: SyncTable, c: android.database.Cursor, visibility: Boolean, upselling: Boolean, deviceCatalog: Boolean = false): OutgoingRecord {
        val data = JSONObject()
        // These defaults stay in place if the table lacks the column, so a table without a deleted
        // column yields deleted=false.
        var id = ""; var updatedAt = 0L; var deleted = false; var version = 0L
        // flag `shared` della riga, usato per decidere quali colonne escludere dall'invio
        val sharedIdx = c.getColumnIndex("shared")
        // A missing shared column, a NULL and a 0 all count as not shared; any non-zero value
        // counts as shared.
        val shared = sharedIdx >= 0 && !c.isNull(sharedIdx) && c.getLong(sharedIdx) != 0L
        for (i in 0 until c.columnCount) {
            val col = c.getColumnName(i)
            // id, updatedAt, deleted and version fill the record's own fields, and dirty is
            // dropped. Every other column goes into data unless it is a device column or
            // Sync.skipOnPush excludes it for this row.
            when (col) {
                "id" -> id = c.getString(i)
                "updatedAt" -> updatedAt = c.getLong(i)
                "deleted" -> deleted = c.getLong(i) != 0L
                "version" -> version = c.getLong(i)
                "dirty" -> Unit
                else -> if (col in t.deviceColumns) Unit                      // differenze di dispositivo: mai sincronizzate
                    else if (Sync.skipOnPush(col, shared, visibility, upselling, t.entity, deviceCatalog)) Unit // esclusi (shared / visibilita / upselling / catalogo dispositivo)
                    else data.put(col, value(c, i, col in t.booleanColumns))
            }
        }
        return OutgoingRecord(t.entity, id, version, updatedAt, deleted, data)
    }

    /** Colonne booleane -> true/false; altri interi -> Long; NULL -> JSONObject.NULL. */
    private fun value(c: android.database.Cursor, i: Int, isBool: Boolean): Any = when (c.getType(i)) {
        android.database.Cursor.FIELD_TYPE_NULL -> JSONObject.NULL
        // SQLite stores booleans as integers, so in a boolean column 2 becomes true and 0 becomes
        // false. Other integer columns stay as Long.
        android.database.Cursor.FIELD_TYPE_INTEGER -> { val l = c.getLong(i); if (isBool) l != 0L else l }
        android.database.Cursor.FIELD_TYPE_FLOAT -> c.getDouble(i)
        else -> c.getString(i) ?: ""
    }

    /**
     * These values are used only when applyRow inserts a new row and the server data lacks the
     * column, so a new centers row gets, for example, port 9100 and 1 copy. The values pass
     * through sqlValue, so null becomes SQL NULL.
     */
    private val deviceDefaults: Map<String, Map<String, Any?>> = mapOf(
        "centers" to mapOf("ip" to "", "port" to 9100L, "printerId" to null, "copies" to 1L)
    )

    /**
     * Uses the same row filters as dirty (portal-only tables skipped, settings checked with
     * isStoreSetting and skipSettingOnPush) but has no limit, so the count can exceed one batch.
     */
    suspend fun dirtyCount(priceLists: Boolean = false): Int = withContext(Dispatchers.IO) {
        val d = read; var n = 0
        for (t in Sync.TABLES) { if (t.portalOnly) continue
            d.query("SELECT COUNT(*) FROM `${t.entity}` WHERE dirty = 1").use { c -> if (c.moveToFirst()) n += c.getInt(0) } }
        d.query("SELECT `key` FROM settings WHERE dirty = 1").use { c ->
            while (c.moveToNext()) { val key = c.getString(0); if (Sync.isStoreSetting(key) && !Sync.skipSettingOnPush(key, priceLists)) n++ } }
        n
    }

    /** Dopo push riuscito: azzera dirty SOLO se non c'e stata modifica locale frattanto (`updatedAt` invariato) e aggiorna `version`. */
    suspend fun markSaved(r: OutgoingRecord, version: Long) = withContext(Dispatchers.IO) {
        db.runInTransaction {
            if (r.entity == "settings") {
                // The CASE keeps dirty=1 when updatedAt differs from the pushed value. A setting
                // pushed at updatedAt 1000 and edited locally to 1050 in the meantime gets the new
                // version but stays dirty for the next push.
                write.execSQL("UPDATE settings SET version = ?, dirty = CASE WHEN updatedAt = ? THEN 0 ELSE dirty END WHERE `key` = ?", arrayOf(version, r.updatedAt, r.id))
            } else if (Sync.table(r.entity) != null) {
                write.execSQL("UPDATE `${r.entity}` SET version = ?, dirty = CASE WHEN updatedAt = ? THEN 0 ELSE dirty END WHERE id = ?", arrayOf(version, r.updatedAt, r.id))
            }
        }
    }
    /** Azzera `dirty` se `updatedAt` non e cambiato, senza toccare `version`. */
    suspend fun markMerged(r: OutgoingRecord) = withContext(Dispatchers.IO) {
        if (Sync.table(r.entity) == null) return@withContext
        db.runInTransaction {
            // Unlike markSaved, this leaves version as it is. A row edited after the push keeps
            // dirty=1.
            write.execSQL("UPDATE `${r.entity}` SET dirty = CASE WHEN updatedAt = ? THEN 0 ELSE dirty END WHERE id = ?", arrayOf(r.updatedAt, r.id))
        }
    }
    /** Scarta la modifica locale: azzera `dirty` e `version` se la riga non e cambiata nel frattempo. */
    suspend fun discard(r: OutgoingRecord) = withContext(Dispatchers.IO) {
        if (Sync.table(r.entity) == null) return@withContext
        db.runInTransaction {
            // Here the updatedAt match is part of the WHERE clause, so a row changed since the
            // push is left untouched. On a match, both dirty and version drop to 0.
            write.execSQL(
                "UPDATE `${r.entity}` SET dirty = 0, version = 0 WHERE id = ? AND updatedAt = ?",
                arrayOf(r.id, r.updatedAt)
            )
        }
    }

    /** Applica i cambi ricevuti. Una riga che genera un errore viene saltata e conteggiata come skipped; il primo errore viene restituito. */
    suspend fun apply(changes: List<JSONObject>, refresh: Boolean = false): ApplyResult = withContext(Dispatchers.IO) {
        // applied counts rows written. ignored counts changes refused by shouldApply and settings
        // that are deleted or not store settings. skipped counts a blank id, a version of 0 or
        // less, an unknown entity, or an exception.
        var applied = 0; var skipped = 0; var ignored = 0; var firstError: String? = null
        val affectedRooms = mutableSetOf<String>()
        // Column info for each entity is read once per batch and reused for later changes to the
        // same entity.
        val colCache = mutableMapOf<String, Map<String, Boolean>>()
        // Exceptions are caught per change by runCatching and never reach runInTransaction, so one
        // failing change does not roll back the others.
        db.runInTransaction {
            val d = write
            for (ch in changes) {
                val entity = ch.optString("entity"); val id = ch.optString("id")
                val version = ch.optLong("version", 0)
                // A change with no version, or a version of 0, is counted as skipped before the
                // database is touched.
                if (id.isBlank() || version <= 0) { skipped++; continue }
                runCatching {
                    if (entity == "settings") applySetting(d, id, ch, version, refresh)
                    else {
                        // Returning null from the lambda makes onSuccess count the change as
                        // skipped, and firstError is not set.
                        val t = Sync.table(entity) ?: return@runCatching null
                        applyRow(d, t, colCache.getOrPut(entity) { columnInfo(d, entity) }, id, ch, version, refresh)
                    }
                }.onSuccess {
                    when (it) {
                        // Only rooms whose rows were actually written go into affectedRooms; rooms
                        // that were ignored are left out.
                        true -> { applied++; if (entity == "rooms") affectedRooms.add(id) }
                        false -> ignored++
                        null -> { skipped++ }
                    }
                }.onFailure {
                    skipped++
                    if (firstError == null) firstError = "$entity $id: ${it.message ?: it.javaClass.simpleName}"
                }
            }
        }
        ApplyResult(applied, ignored, skipped, affectedRooms, firstError)
    }

    private fun applyRow(d: SupportSQLiteDatabase, t: SyncTable, cols: Map<String, Boolean>, id: String, ch: JSONObject, version: Long, refresh: Boolean = false): Boolean {
        // These defaults stand for a missing row: not dirty, version 0.
        var localDirty = false; var localVersion = 0L; var exists = false
        d.query("SELECT dirty, version FROM `${t.entity}` WHERE id = ?", arrayOf(id)).use { c ->
            if (c.moveToFirst()) { localDirty = c.getLong(0) != 0L; localVersion = c.getLong(1); exists = true } }
        // Sync.shouldApply decides whether the incoming version wins, based on existence, local
        // dirty, local version, incoming version and refresh. A false result is counted as ignored
        // by apply.
        if (!Sync.shouldApply(exists, localDirty, localVersion, version, refresh)) return false
        val data = ch.optJSONObject("data") ?: JSONObject()
        val values = mutableMapOf<String, Any?>()
        val keys = data.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            // Only keys that exist as local columns are copied. Unknown server fields, technical
            // columns and device columns are dropped, so server data never overwrites device
            // values.
            if (k in cols && k !in Sync.TECHNICAL && k !in t.deviceColumns) {
                val v = sqlValue(data.get(k))
                // Un NULL su una colonna NOT NULL locale viene saltato:
                // resta il valore esistente o il default della colonna.
                if (v == null && cols[k] == true) continue
                values[k] = v
            }
        }
        // The technical columns are always set from the change envelope, not from data. A missing
        // updatedAt falls back to the current time, and deleted=true becomes 1.
        values["updatedAt"] = ch.optLong("updatedAt", System.currentTimeMillis())
        values["deleted"] = if (ch.optBoolean("deleted", false)) 1L else 0L
        values["dirty"] = 0L   // applicato dal server: non va reinviato
        values["version"] = version
        if (exists) {
            // mutableMapOf keeps insertion order, so the SET placeholders line up with
            // values.values, and id is appended last for the WHERE placeholder.
            val sql = "UPDATE `${t.entity}` SET " + values.keys.joinToString(", ") { "`$it` = ?" } + " WHERE `id` = ?"
            d.execSQL(sql, (values.values.toList() + id).toTypedArray())
        } else {
            // id is added only for the insert, so the UPDATE never rewrites the key.
            values["id"] = id
            // campi locali di dispositivo mancanti nei dati server -> valori predefiniti
            deviceDefaults[t.entity]?.forEach { (k, v) ->
                if (k in cols && k !in values) values[k] = sqlValue(v)
            }
            // There is one placeholder per key: the keys name, updatedAt, deleted, dirty, version
            // and id give six question marks in the same order.
            val sql = "INSERT INTO `${t.entity}` (" + values.keys.joinToString(", ") { "`$it`" } +
                      ") VALUES (" + values.keys.joinToString(", ") { "?" } + ")"
            d.execSQL(sql, values.values.toTypedArray())
        }
        return true
    }

    /**
     * Converts JSON values to types that execSQL can bind. Int widens to Long, other numbers that
     * are not Long or Double become Double, and nested objects or arrays become their JSON text.
     */
    private fun sqlValue(v: Any?): Any? = when (v) {
        null, JSONObject.NULL -> null
        is Boolean -> if (v) 1L else 0L          // bool -> 0/1
        is Int -> v.toLong()
        is Long, is Double -> v
        is Number -> v.toDouble()
        else -> v.toString()                    // oggetti/array -> stringa
    }

    private fun applySetting(d: SupportSQLiteDatabase, key: String, ch: JSONObject, version: Long, refresh: Boolean = false): Boolean {
        // Deleted settings and non-store keys return false, so a deletion from the server never
        // removes a local setting.
        if (!Sync.isStoreSetting(key) || ch.optBoolean("deleted", false)) return false
        var localDirty = false; var localVersion = 0L; var exists = false
        d.query("SELECT dirty, version FROM settings WHERE `key` = ?", arrayOf(key)).use { c ->
            if (c.moveToFirst()) { localDirty = c.getLong(0) != 0L; localVersion = c.getLong(1); exists = true } }
        if (!Sync.shouldApply(exists, localDirty, localVersion, version, refresh)) return false
        // A missing data object or a missing value key gives an empty string.
        val value = ch.optJSONObject("data")?.optString("value") ?: ""
        val cv = android.content.ContentValues().apply {
            put("key", key); put("value", value)
            put("updatedAt", ch.optLong("updatedAt", System.currentTimeMillis()))
            put("dirty", 0L); put("version", version)
        }
        // CONFLICT_REPLACE replaces the existing row when the insert hits a uniqueness conflict
        // and otherwise inserts a new row. This one call covers both the existing and the new
        // case.
        d.insert("settings", android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE, cv)
        return true
    }

    private fun put(cv: android.content.ContentValues, k: String, v: Any?) {
        when (v) {
            null, JSONObject.NULL -> cv.putNull(k)
            is Boolean -> cv.put(k, if (v) 1L else 0L)
            is Int -> cv.put(k, v.toLong())
            is Long -> cv.put(k, v)
            is Double -> cv.put(k, v)
            is Number -> cv.put(k, v.toDouble())
            else -> cv.put(k, v.toString())
        }
    }

    /** Vero se il POS ha quietanze o fatture fiscali: in tal caso non si puo sostituire in blocco il catalogo locale. */
    suspend fun hasDocuments(): Boolean = withContext(Dispatchers.IO) {
        // Both counts are summed in one query, so the result is true if either table has at least
        // one row.
        read.query("SELECT (SELECT COUNT(*) FROM receipts) + (SELECT COUNT(*) FROM invoices)").use { c ->
            if (c.moveToFirst()) c.getInt(0) > 0 else false
        }
    }

    /** Marca come da inviare tutte le righe locali (tabelle non solo-portale) e le impostazioni del negozio. */
    suspend fun markAllDirty() = withContext(Dispatchers.IO) {
        db.runInTransaction {
            val d = write
            for (t in Sync.TABLES) {
                if (t.portalOnly) continue
                // updatedAt is not changed for entity rows, so their order in dirty follows their
                // existing timestamps.
                d.execSQL("UPDATE `${t.entity}` SET dirty = 1")
            }
            val now = System.currentTimeMillis()
            val keys = mutableListOf<String>()
            // All keys are collected first and updated afterwards, so the cursor is closed before
            // any UPDATE runs.
            d.query("SELECT `key` FROM settings").use { c -> while (c.moveToNext()) keys += c.getString(0) }
            // A setting with updatedAt 0 gets the current time so that it carries a real timestamp
            // when pushed; other settings keep their timestamp.
            keys.filter { Sync.isStoreSetting(it) }.forEach { key ->
                d.execSQL(
                    "UPDATE settings SET dirty = 1, updatedAt = CASE WHEN updatedAt = 0 THEN ? ELSE updatedAt END WHERE `key` = ?",
                    arrayOf(now, key)
                )
            }
        }
    }

    /** Marca da inviare le impostazioni indicate mai sincronizzate (version = 0), non gia dirty e con valore non vuoto. */
    suspend fun sendFormerDeviceSettings(keys: Collection<String>) = withContext(Dispatchers.IO) {
        // An empty collection returns early without opening a transaction.
        if (keys.isEmpty()) return@withContext
        val now = System.currentTimeMillis()
        // Keys are not filtered by isStoreSetting here; dirty and dirtyCount apply that filter
        // when the settings are pushed. Keys with no matching row are left unchanged.
        db.runInTransaction {
            keys.forEach { key ->
                write.execSQL(
                    "UPDATE settings SET dirty = 1, updatedAt = CASE WHEN updatedAt = 0 THEN ? ELSE updatedAt END " +
                    "WHERE `key` = ? AND version = 0 AND dirty = 0 AND TRIM(value) != ''",
                    arrayOf(now, key)
                )
            }
        }
    }

    /** Salva un backup del DB locale in `backup`, poi svuota le tabelle sincronizzate e azzera `dirty` sulle impostazioni. */
    suspend fun replaceLocalCatalog(backup: File, appVersion: String) = withContext(Dispatchers.IO) {
        backup.parentFile?.mkdirs()
        // The snapshot is written before the transaction starts, so if writing the file throws, no
        // table is cleared.
        backup.writeText(Snapshot.export(read, appVersion).toString())
        db.runInTransaction {
            val d = write
            // Unlike dirty and markAllDirty, this loop also clears the portal-only tables.
            for (t in Sync.TABLES) d.execSQL("DELETE FROM `${t.entity}`")
            // le impostazioni esistenti non vengono inviate
            d.execSQL("UPDATE settings SET dirty = 0")
        }
    }
}
