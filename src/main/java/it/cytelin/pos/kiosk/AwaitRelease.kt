/*
 * Drains pointer events, consuming every change, until no pointer is pressed; awaitHold uses it to
 * notice an early release.
 */
package it.cytelin.pos.kiosk

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

/** Attende il rilascio del dito assorbendo gli eventi; restituisce true
 *  quando nessun puntatore è più premuto. */
internal suspend fun AwaitPointerEventScope.awaitRelease(): Boolean {
    while (true) {
        val event = awaitPointerEvent()
        for (change in event.changes) change.consume()
        // With two fingers down, lifting only one keeps the loop waiting.
        if (event.changes.all { !it.pressed }) return true
    }
}
