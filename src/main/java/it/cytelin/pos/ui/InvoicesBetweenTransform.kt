/*
 * Each (first, second) pair is passed to the DAO's invoicesBetween query, and every list of invoices
 * from the resulting flow is forwarded downstream.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Invoice
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class InvoicesBetweenTransform(
    private val model: PosViewModel,
) : FlowTransform<Pair<Long, Long>, List<Invoice>> {
    override suspend fun invoke(
        collector: FlowCollector<List<Invoice>>,
        value: Pair<Long, Long>,
    ) {
        // emitAll suspends until the DAO flow completes or this call is cancelled.
        model.dao.invoicesBetween(value.first, value.second)
            .let { flow -> collector.emitAll(flow) }
    }
}
