/*
 * Streams the DAO's unsent stock sales lines for the fixed since value, once for each set of keys
 * received.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.StockMoveRow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class UnsentStockTransform(
    private val model: PosViewModel,
    private val since: Long,
) : FlowTransform<Set<String>, List<StockMoveRow>> {
    override suspend fun invoke(
        collector: FlowCollector<List<StockMoveRow>>,
        value: Set<String>,
    ) {
        // The set is turned into a list for the query, and emitAll forwards lines until that flow
        // ends.
        model.dao.unsentStockLines(since, value.toList())
            .let { flow -> collector.emitAll(flow) }
    }
}
