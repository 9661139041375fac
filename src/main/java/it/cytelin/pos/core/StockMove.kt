package it.cytelin.pos.core

/**
 * Riga di un movimento ai fini del SOLO calcolo stock. [dateTime] si confronta
 * con `since` della scorta.
 */
data class StockMove(val productId: String, val qty: Double, val isReturn: Boolean, val dateTime: Long = 0)
