/*
 * Emits stock badges for the given levels, recomputed by StockBadgesCombiner whenever any of four database
 * flows emits; with no levels it emits one empty map.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.data.StockLevel
import it.cytelin.pos.data.StockPending
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.flow.flowOf

// Badge giacenza per i livelli mostrati; si aggiorna con gli ordini in sospeso, le righe aperte,
// le righe delle quote e i movimenti in uscita.
@OptIn(ExperimentalCoroutinesApi::class)
fun PosViewModel.stockBadgesFlow(levels: List<StockLevel>): Flow<Map<String, StockInfo>> =
    if (levels.isEmpty()) flowOf(emptyMap()) else {
        // Parte dal livello di giacenza più vecchio.
        val since = levels.minOf { it.stockSince }
        // Nothing emits until all four sources have emitted once; transformLatest cancels the
        // previous unsent-lines query whenever the id set changes.
        combine(
            StockPending.ids.transformLatest { ids -> UnsentStockTransform(this@stockBadgesFlow, since)(this, ids) },
            dao.openStockLines(),
            dao.quotaStockLines(),
            dao.stockMovesOut(),
        ) { pending, openLines, quotaLines, movesOut ->
            StockBadgesCombiner(levels)(pending, openLines, quotaLines, movesOut)
        }
    }
