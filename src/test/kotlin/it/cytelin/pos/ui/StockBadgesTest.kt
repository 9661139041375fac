package it.cytelin.pos.ui

import it.cytelin.pos.core.StockColor
import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.data.StockLevel
import it.cytelin.pos.data.StockMoveOut
import it.cytelin.pos.data.StockMoveRow
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class StockBadgesTest {
    private fun row(qty: Double, at: Long = 200, isReturn: Boolean = false) = StockMoveRow("p", qty, isReturn, at)

    @Test fun unsentOpenQuotaAndManualMovesEachCountTheirWay() = runBlocking {
        val badges = StockBadgesCombiner(listOf(StockLevel("p", 10.0, 4.0, stockSince = 100, version = 1)))(
            // unsent sales since the level (one before it is already in the level), a return
            listOf(row(3.0), row(5.0, at = 50), row(1.0, isReturn = true)),
            listOf(row(2.0)),          // lines still open on tables
            listOf(row(1.0)),          // lines paid by quota give their stock back
            listOf(
                StockMoveOut(productId = "p", reason = "LOAD", qty = 2.0),
                StockMoveOut(productId = "p", reason = "UNLOAD", qty = -9.0, error = "rifiutato"),
            ),
        )
        // 10 - 3 + 1 - 2 + 1 + 2 = 9; the rejected unload doesn't count
        assertEquals(mapOf("p" to StockInfo(9.0, StockColor.GREEN)), badges)
    }
}
