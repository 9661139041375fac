/*
 * Wraps a Room list flow so that each emitted list of setting rows reaches the downstream
 * collector as one Settings built from key-value pairs.
 */
package it.cytelin.pos.data

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Mappa settings (key→value) dalla collezione Room. */
class SettingsMap(private val flow: Flow<List<Setting>>) : Flow<Settings> {
    override suspend fun collect(collector: FlowCollector<Settings>) = flow.collect(SettingsMapCollector(collector))
}

class SettingsMapCollector(private val collector: FlowCollector<Settings>) : FlowCollector<List<Setting>> {
    override suspend fun emit(value: List<Setting>) {
        // When keys repeat, associate keeps the last row's value.
        val map = value.associate { it.key to it.value }
        collector.emit(Settings(map))
    }
}
