/*
 * Holds one product's stock data, with nullable overrides kept beside manageStock, minLevel and
 * quantity.
 */
package it.cytelin.pos.cloud

data class StockProd(
    val id: String, val code: Int, val name: String, val categoryId: String,
    val manageStockOverride: Boolean?, val minLevelOverride: Double?,
    val manageStock: Boolean, val minLevel: Double?,
    val quantity: Double, val unit: String,
)
