/*
 * Turns server stock JSON into models. overview builds units, sub-reasons, categories and products
 * only when stock is enabled, and log builds movement rows. Private helpers read optional values
 * as null and absent arrays as empty lists, so missing fields get defaults.
 */
package it.cytelin.pos.cloud

import org.json.JSONArray
import org.json.JSONObject

object StockJson {

    /**
     * Null for an absent or JSON-null key; a value optDouble can't read as a number gives NaN,
     * which also becomes null.
     */
    private fun dbl(o: JSONObject, k: String): Double? =
        if (!o.has(k) || o.isNull(k)) null else o.optDouble(k, Double.NaN).takeUnless { it.isNaN() }

    /**
     * Keeps an absent override null, distinct from an explicit false.
     */
    private fun boolOrNull(o: JSONObject, k: String): Boolean? =
        if (!o.has(k) || o.isNull(k)) null else o.optBoolean(k)

    /**
     * getJSONObject throws on a non-object element, failing the whole parse.
     */
    private fun JSONArray?.objects(): List<JSONObject> {
        if (this == null) return emptyList()
        return (0 until length()).map { getJSONObject(it) }
    }

    private fun JSONArray?.strings(): List<String> {
        if (this == null) return emptyList()
        return (0 until length()).map { getString(it) }
    }

    // Default difensivi: units -> pz/kg/l, subReasons -> mappa vuota.
    fun overview(o: JSONObject): StockOverview {
        // An absent enabled counts as false, and then no other key is read.
        if (!o.optBoolean("enabled", false)) {
            return StockOverview(false)
        }
        // ifEmpty covers both a missing and an empty units array.
        val units = o.optJSONArray("units").strings().ifEmpty { listOf("pz", "kg", "l") }
        val subReasonsObj = o.optJSONObject("subReasons")
        val subReasons: Map<String, List<String>> = subReasonsObj?.let {
            // A key whose value isn't an array maps to an empty list.
            it.keys().asSequence().associateWith { k -> it.optJSONArray(k).strings() }
        } ?: emptyMap()
        val cats = o.optJSONArray("categories").objects().map {
            StockCat(
                id = it.optString("id"),
                name = it.optString("name"),
                manageStock = it.optBoolean("manageStock", false),
                minLevel = dbl(it, "minLevel"),
            )
        }
        val prods = o.optJSONArray("products").objects().map {
            // Overrides stay null when absent, while effective values come from manageStock and
            // minLevel; missing quantity becomes 0.0 and a missing or blank unit becomes pz.
            StockProd(
                id = it.optString("id"),
                code = it.optInt("code"),
                name = it.optString("name"),
                categoryId = it.optString("categoryId"),
                manageStockOverride = boolOrNull(it, "manageStockOverride"),
                minLevelOverride = dbl(it, "minLevelOverride"),
                manageStock = it.optBoolean("manageStock", false),
                minLevel = dbl(it, "minLevel"),
                quantity = dbl(it, "quantity") ?: 0.0,
                unit = it.optString("unit", "pz").ifBlank { "pz" },
            )
        }
        return StockOverview(
            enabled = true,
            units = units,
            subReasons = subReasons,
            categories = cats,
            products = prods,
        )
    }

    fun log(o: JSONObject): List<StockLogRow> =
        o.optJSONArray("movements").objects().map {
            // A positive numeric dateTime is used as is; zero, negative or non-numeric text gives
            // 0 from optLong and falls back to parseIso.
            val dtRaw = it.optLong("dateTime", 0L).takeIf { v -> v > 0 }
                ?: parseIso(it.optString("dateTime"))
            StockLogRow(
                dateTime = dtRaw,
                reason = it.optString("reason"),
                subReason = it.optString("subReason"),
                qty = dbl(it, "qty") ?: 0.0,
                source = it.optString("source"),
                createdBy = it.optString("createdBy"),
                note = it.optString("note"),
                receiptNumber = if (it.isNull("receiptNumber")) null else it.optInt("receiptNumber"),
            )
        }

    /**
     * Only the exact millisecond UTC pattern with a literal Z parses; anything else throws and
     * yields 0.
     */
    private fun parseIso(s: String): Long = runCatching {
        java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.US)
            .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
            .parse(s)!!.time
    }.getOrDefault(0L)
}
