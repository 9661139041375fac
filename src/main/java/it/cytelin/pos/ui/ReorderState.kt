/*
 * Holds the shared drag state for reorderItem. The bounds map is not snapshot state, so writing to
 * it does not recompose anything. The dragging, offset and target fields are snapshot state, so
 * every item that reads them updates when they change.
 */
package it.cytelin.pos.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

/** Stato di riordino a drag & drop: elemento trascinato, scostamento e cella di destinazione.
 *  Item identificati da stringa. */
class ReorderState {
    internal val bounds = mutableMapOf<String, Rect>()
    var dragging by mutableStateOf<String?>(null)
        internal set
    var offset by mutableStateOf(Offset.Zero)   // scostamento dall'origine dell'item
        internal set
    var target by mutableStateOf<String?>(null) // cella sotto il puntatore
        internal set
    internal var start = Offset.Zero

    /**
     * The dragged item itself is skipped, so a pointer still over its own cell gives no target. If
     * rectangles overlap, the first entry in the map wins.
     */
    internal fun keyAt(p: Offset): String? = bounds.entries.firstOrNull { it.key != dragging && it.value.contains(p) }?.key
    /**
     * Leaves start and bounds untouched, because the next drag start overwrites start.
     */
    internal fun reset() { dragging = null; target = null; offset = Offset.Zero }
}
