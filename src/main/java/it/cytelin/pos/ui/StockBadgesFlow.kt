/*
 * Emits stock badges for the given levels, recomputed by stockBadges whenever any of four database
 * flows emits; with no levels it emits one empty map.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.StockLevel
import it.cytelin.pos.data.StockPending
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.flowOf

// Badge giacenza per i livelli mostrati; si aggiorna con gli ordini in sospeso, le righe aperte,
// le righe delle quote e i movimenti in uscita.
fun PosViewModel.stockBadgesFlow(levels: List<StockLevel>) =
    if (levels.isEmpty()) flowOf(emptyMap()) else {
        // Parte dal livello di giacenza più vecchio.
        val since = levels.minOf { it.stockSince }
        // Nothing emits until all four sources have emitted once; flatMapLatest cancels the
        // previous pendingStock query whenever the id set changes.
        combine(
            StockPending.ids.flatMapLatest { ids -> dao.pendingStock(ids, since) },
            dao.openStockLines(),
            dao.quotaStockLines(),
            dao.stockMovesOut(),
        ) { pending, openLines, quotaLines, movesOut ->
            stockBadges(levels, pending, openLines, quotaLines, movesOut)
        }
    }
