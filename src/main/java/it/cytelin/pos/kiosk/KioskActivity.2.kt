/*
 * Kiosk Compose root that scales customer content to a 1080 px reference width, passes the kiosk
 * lock setting to the host, and keeps back presses inside the kiosk. A once-per-second idle loop
 * reads vm.lastTouch and vm.screen to reset the kiosk or close the admin screens. The loop
 * restarts whenever vm.screen changes, and its countdown is local state shown as an overlay above
 * the customer screen.
 */
package it.cytelin.pos.kiosk

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import it.cytelin.pos.ui.PosViewModel
import kotlinx.coroutines.delay

/**
 * Renderizza i contenuti Kiosk a riferimento 1080 px: la densità viene scalata
 * in base alla larghezza reale del display.
 */
@Composable
fun KioskScaled(content: @Composable () -> Unit) {
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Example: on a 1920 px wide display the scale is about 1.78, so 1080 dp of content fills
        // the width; only density is scaled, and fontScale stays 1.
        val scale = constraints.maxWidth / 1080f
        CompositionLocalProvider(LocalDensity provides Density(scale, 1f)) {
            content()
        }
    }
}

/** Radice della UI kiosk: blocco, tasto back, timer idle e scelta della schermata. */
@Composable
fun KioskRoot(
    vm: KioskViewModel,
    pos: PosViewModel,
    onOpenCash: () -> Unit,
    onLock: (Boolean) -> Unit,
) {
    val settings by pos.settings.collectAsState()
    // Keyed on the flag, so onLock runs at first composition and then only when kioskLock changes.
    LaunchedEffect(settings.kioskLock) { onLock(settings.kioskLock) }

    // Back: mai fuori dalla UI kiosk.
    BackHandler(enabled = true) { vm.back() }

    // Timer idle: torna alla lista da Prodotto/Carrello (preavviso nei 15 s finali).
    var warnSec by remember { mutableStateOf<Int?>(null) }
    // Ripartenza al cambio schermata.
    val screenKey = vm.screen
    LaunchedEffect(screenKey) {
        warnSec = null
        delay(1000)
        while (true) {
            // Whole seconds since the last touch, truncated by integer division.
            val sinceTouch = ((SystemClock.elapsedRealtime() - vm.lastTouch) / 1000).toInt()
            when (vm.screen) {
                KScreen.MENU, KScreen.PRODUCT, KScreen.CART -> {
                    val tot = pos.settings.value.kioskTimeoutSec
                    // Example with kioskTimeoutSec 60: from 45 s onward warnSec counts down from
                    // 15 to 0 and never goes negative; before that, null hides the warning.
                    warnSec = if (sinceTouch >= tot - 15) (tot - sinceTouch).coerceAtLeast(0) else null
                    if (sinceTouch >= tot) {
                        warnSec = null; vm.reset()
                    }
                }
                // The confirmation screen returns to the start after 10 s without a touch.
                KScreen.DONE -> if (sinceTouch >= 10) vm.reset()
                KScreen.ADMIN, KScreen.ADMIN_LOGIN -> if (sinceTouch >= 180) vm.closeAdmin()
                else -> {}
            }
            delay(1000)
        }
    }

    // Admin screens use the real density; every other screen goes through KioskScaled.
    when (vm.screen) {
        KScreen.ADMIN_LOGIN -> KioskLogin(vm)
        KScreen.ADMIN -> KioskAdminScreen(vm, onOpenCash)
        else -> KioskScaled {
            KioskCustomer(vm)
            // Tocco sul preavviso: si riparte col conteggio e il preavviso sparisce.
            warnSec?.let {
                IdleWarning(vm, it) {
                    vm.touched(); warnSec = null
                }
            }
        }
    }
}
