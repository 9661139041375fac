/*
 * Turns the stock levels fixed at construction, plus four lists delivered on each combine call,
 * into a map of StockInfo built by StockView.compute. Data-layer rows are first mapped into the
 * core input types.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.core.StockLevelIn
import it.cytelin.pos.core.StockMove
import it.cytelin.pos.core.StockView
import it.cytelin.pos.data.StockLevel
import it.cytelin.pos.data.StockMoveOut
import it.cytelin.pos.data.StockMoveRow

internal class StockBadgesCombiner(
    private val levels: List<StockLevel>,
) : SuspendingCombineInvoke<List<StockMoveRow>, List<StockMoveRow>, List<StockMoveRow>, List<StockMoveOut>, Map<String, StockInfo>> {
    /**
     * Planned moves whose error text is not empty are dropped; each remaining one enters the
     * computation only as a (productId, qty) pair.
     */
    override suspend fun invoke(
        receipts: List<StockMoveRow>,
        invoiceSales: List<StockMoveRow>,
        movements: List<StockMoveRow>,
        planned: List<StockMoveOut>,
    ): Map<String, StockInfo> = StockView.compute(
        levels = levels.map { level ->
            StockLevelIn(
                productId = level.productId,
                quantity = level.quantity,
                minLevel = level.minLevel,
                since = level.stockSince,
            )
        },
        unsent = receipts.movesOf(),
        open = invoiceSales.movesOf(),
        quotaPaid = movements.movesOf(),
        manual = planned.filter { it.error.isEmpty() }.map { it.productId to it.qty },
    )

    /**
     * Shared by receipts, invoice sales and movements, this copies product, quantity, return flag
     * and dateTime into a core StockMove.
     */
    private fun List<StockMoveRow>.movesOf(): List<StockMove> = map { row ->
        StockMove(row.productId, row.qty, row.isReturn, row.dateTime)
    }
}
