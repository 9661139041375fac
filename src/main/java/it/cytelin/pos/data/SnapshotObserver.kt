/*
 * Forwards every Room invalidation of the watched tables to one callback, discarding which tables
 * changed.
 */
package it.cytelin.pos.data

import androidx.room.InvalidationTracker

/** Osservatore di invalidazione Room: invoca `onChange` a ogni modifica delle tabelle osservate. */
internal class SnapshotObserver(
    private val onChange: () -> Unit,
    tables: Array<String>
) : InvalidationTracker.Observer(tables) {
    override fun onInvalidated(tables: Set<String>) { onChange() }
}
