/*
 * Lets list items be rearranged by long-press and drag in Compose, with every item sharing one
 * ReorderState. Each item writes its bounds in root coordinates into that state. Drag start
 * records the pointer's root position, and each drag delta adds to the offset. The item under
 * start plus offset becomes the target. On release the state is reset first, and onMove gets the
 * dragged key and the target only if a target exists.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGesturesAfterLongPress
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.dp

/** Stato di riordino conservato tra le ricomposizioni. */
@Composable
fun rememberReorderState(): ReorderState = remember { ReorderState() }

/**
 * Modifier che rende un elemento riordinabile a drag & drop
 * (long-press + trascinamento, con anteprima; lo spostamento è comunicato con [onMove] al rilascio).
 * Ogni elemento registra i propri confini in [state] e, se [enabled], gestisce il gesto.
 */
@Composable
fun Modifier.reorderItem(
    state: ReorderState,
    key: String,
    enabled: Boolean,
    onMove: (from: String, to: String) -> Unit,
): Modifier {
    // Dropping the bounds when this key leaves composition keeps keyAt from matching rectangles of
    // items no longer shown.
    DisposableEffect(key) { onDispose { state.bounds.remove(key) } }
    var m = this.onGloballyPositioned { state.bounds[key] = it.boundsInRoot() }
    if (enabled) {
        m = m.pointerInput(key) {
            detectDragGesturesAfterLongPress(
                onDragStart = { off ->
                    state.bounds[key]?.let { r ->
                        state.start = r.topLeft + off; state.offset = Offset.Zero
                        state.target = null; state.dragging = key
                    }
                },
                onDragEnd = { val to = state.target; state.reset(); if (to != null) onMove(key, to) },
                onDragCancel = { state.reset() },
                onDrag = { change, delta ->
                    if (key == state.dragging) {
                        // Deltas pile up, so the offset is the total movement since the press,
                        // used both for hit-testing and for drawing.
                        change.consume(); state.offset += delta
                        state.target = state.keyAt(state.start + state.offset)
                    }
                },
            )
        }
        // Reading dragging and target here makes items recompose as they change, so the lifted
        // look and the target border follow the gesture.
        if (key == state.dragging) {
            m = m.zIndex(1f).graphicsLayer {
                translationX = state.offset.x; translationY = state.offset.y
                scaleX = 1.06f; scaleY = 1.06f; alpha = .85f
            }
        } else if (key == state.target) {
            m = m.border(3.dp, MaterialTheme.colorScheme.primary, RoundedCornerShape(10.dp))
        }
    }
    return m
}
