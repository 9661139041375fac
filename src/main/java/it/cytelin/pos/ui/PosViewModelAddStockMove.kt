/*
 * Writes a manual stock movement locally, then starts a sync and reloads stock levels.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.StockMoveOut
import kotlin.math.abs

/**
 * Aggiunge un movimento di magazzino manuale: segno in base al motivo
 * (LOAD = positivo, UNLOAD = negativo, altrimenti come digitato), poi sincronizza e ricarica le giacenze.
 */
internal suspend fun PosViewModel.doAddStockMove(
    reason: String, qty: Double, productId: String, subReason: String, note: String,
) {
    val signed = when (reason) { "LOAD" -> abs(qty); "UNLOAD" -> -abs(qty); else -> qty }
    // Zero is rejected for every reason, because abs(0.0) stays zero.
    if (signed == 0.0) { message = "Quantità non valida"; return }
    dao.insertStockMove(StockMoveOut(
        productId = productId, reason = reason, qty = Math.round(signed * 1000.0) / 1000.0,
        subReason = subReason.take(40), note = note.take(500)))
    message = "${if (signed > 0) "Carico" else "Scarico"} registrato: parte verso il portale al primo collegamento"
    syncEngine.sync(); loadStockQuietly()
}
