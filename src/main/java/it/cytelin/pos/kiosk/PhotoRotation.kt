/*
 * Cycles the shared photo index through the list at the welcome interval, looping until the
 * calling coroutine is cancelled.
 */
package it.cytelin.pos.kiosk

import androidx.compose.runtime.MutableState
import it.cytelin.pos.data.Settings
import kotlinx.coroutines.delay

/** Ruota le immagini della schermata di attesa a intervalli fissi. */
internal suspend fun KioskViewModel.photoRotation(
    photos: List<String>, settings: Settings, indexState: MutableState<Int>
) {
    // With zero or one photo there is nothing to rotate, so it returns at once.
    if (photos.size <= 1) return
    while (true) {
        delay(welcomeSeconds(settings) * 1000L)
        // The modulo wraps the index: with 3 photos, index 2 goes back to 0.
        indexState.value = (indexState.value + 1) % photos.size
    }
}
