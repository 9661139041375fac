/*
 * Holds in memory the ids of products whose stock awaits sync, as an observable StateFlow; add and
 * clear use atomic update, and clear removes only the given ids.
 */
package it.cytelin.pos.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** Id degli articoli con giacenza in attesa di sync. Stato in memoria. */
object StockPending {
    private val _ids = MutableStateFlow<Set<String>>(emptySet())
    val ids: StateFlow<Set<String>> = _ids

    fun add(id: String) { _ids.update { it + id } }
    fun clear(done: Set<String>) { _ids.update { it - done } }
}
