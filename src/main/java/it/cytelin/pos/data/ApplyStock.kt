/*
 * Applies a stock snapshot from JSON entries through the Repo's dao: an optional full clear, then
 * deletion of entries that don't manage stock, then an upsert of those that do.
 */
package it.cytelin.pos.data

import org.json.JSONObject

/** Applica uno snapshot giacenze: con [replaceAll] svuota prima; i prodotti con manageStock
 *  vengono aggiornati (upsert), gli altri rimossi. */
suspend fun Repo.applyStock(items: List<JSONObject>, replaceAll: Boolean) {
    if (replaceAll) dao.clearStockLevels()
    // Entries with a missing or blank productId are dropped, so the getString calls below cannot
    // throw.
    val valid = items.filter { it.optString("productId").isNotBlank() }
    // manageStock=true -> upsert; false -> DELETE della riga giacenza.
    val manage = valid.filter { it.optBoolean("manageStock", false) }
    // A missing manageStock counts as false, so such entries are deleted rather than kept.
    val unmanage = valid.filter { !it.optBoolean("manageStock", false) }
    if (unmanage.isNotEmpty()) {
        dao.deleteStockLevels(unmanage.map { it.getString("productId") })
    }
    if (manage.isEmpty()) return
    // A missing or NaN quantity becomes 0.0, and stockSince and version default to 0.
    dao.upsertStockLevels(manage.map { s ->
        StockLevel(
            productId = s.getString("productId"),
            quantity = s.optDouble("quantity", 0.0).takeUnless { it.isNaN() } ?: 0.0,
            // minLevel null se assente, null o non numerico.
            minLevel = if (s.isNull("minLevel")) null
            else s.optDouble("minLevel", Double.NaN).takeUnless { it.isNaN() },
            stockSince = s.optLong("stockSince", 0L),
            version = s.optLong("version", 0L),
        )
    })
}
