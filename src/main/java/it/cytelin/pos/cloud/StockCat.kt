/*
 * A category's stock settings: managed flag and optional minimum level.
 */
package it.cytelin.pos.cloud

data class StockCat(val id: String, val name: String, val manageStock: Boolean, val minLevel: Double?)
