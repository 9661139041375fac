/*
 * The function shapes the flow helpers implement: a transform step that emits into a collector
 * for each upstream value (transformLatest), and a combine step over four flows.
 */
package it.cytelin.pos.ui

import kotlinx.coroutines.flow.FlowCollector

/** Passo di trasformazione: per ogni valore emette nel collettore. */
fun interface FlowTransform<T, R> {
    suspend operator fun invoke(collector: FlowCollector<R>, value: T)
}

/** Passo di combinazione di quattro flussi. */
fun interface SuspendingCombineInvoke<T1, T2, T3, T4, R> {
    suspend operator fun invoke(a: T1, b: T2, c: T3, d: T4): R
}
