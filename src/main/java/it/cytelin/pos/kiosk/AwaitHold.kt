/*
 * Detects a long press: after the first down it waits for release under a timeout and calls onHold
 * only if the timeout runs out first.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Attende la pressione e resta in ascolto finché il dito non viene rilasciato:
 *  se la pressione dura almeno ms, chiama onHold. */
internal suspend fun AwaitPointerEventScope.awaitHold(ms: Long, onHold: () -> Unit) {
    // Passing requireUnconsumed = false catches a down even if another handler already consumed
    // it.
    val down = awaitFirstDown(requireUnconsumed = false)
    down.consume()
    // A null result means ms passed with a finger still down; an earlier release returns true and
    // skips onHold.
    if (withTimeoutOrNull(ms) { awaitRelease() } == null) onHold()
}
