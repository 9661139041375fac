/*
 * Runs a full-screen kiosk screen that keeps the display awake, hides the system bars and gives
 * Compose a KioskViewModel linked to a PosViewModel. Every touch reaches the kiosk view model
 * before normal dispatch. The UI can request lock task mode or open MainActivity's settings
 * through callbacks.
 */
package it.cytelin.pos.kiosk

import android.app.admin.DevicePolicyManager
import android.content.ComponentName
import android.os.Bundle
import android.os.SystemClock
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.viewModels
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
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import it.cytelin.pos.MainActivity
import it.cytelin.pos.ui.EsysTheme
import it.cytelin.pos.ui.PosViewModel
import kotlinx.coroutines.delay

class KioskActivity : ComponentActivity() {

    private val vm: KioskViewModel by viewModels()
    private val posVm: PosViewModel by viewModels()
    private var locked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Linked before setContent, so the composed UI has the connection from its first frame.
        vm.pos = posVm
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideBars()
        setContent {
            EsysTheme {
                KioskRoot(
                    vm = vm,
                    pos = posVm,
                    onOpenCash = { openCash() },
                    onLock = { setLocked(it) },
                )
            }
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Swiped bars only show for a while, and regaining focus hides them again.
        if (hasFocus) hideBars()
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Runs before super, so it sees every touch, including touches that child views consume.
        vm.touched()
        return super.dispatchTouchEvent(ev)
    }

    private fun hideBars() {
        WindowCompat.setDecorFitsSystemWindows(window, false)
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.systemBars())
        }
    }

    private fun openCash() { MainActivity.openSettingsUnlocked(this) }

    private fun setLocked(on: Boolean) {
        // An exception skips the assignment of locked, so it only records a lock change that
        // completed.
        runCatching {
            if (on) {
                val dpm = getSystemService(DEVICE_POLICY_SERVICE) as DevicePolicyManager
                // Only a device owner may allowlist the package. Without that, startLockTask is
                // still called and the system treats it as screen pinning.
                if (dpm.isDeviceOwnerApp(packageName)) {
                    dpm.setLockTaskPackages(ComponentName(this, KioskAdmin::class.java), arrayOf(packageName))
                }
                startLockTask()
            } else if (locked) {
                stopLockTask()
            }
            locked = on
        }
    }
}

/*
 * Kiosk Compose root that scales customer content to a 1080 px reference width, passes the kiosk
 * lock setting to the host, and keeps back presses inside the kiosk. A once-per-second idle loop
 * reads vm.lastTouch and vm.screen to reset the kiosk or close the admin screens. The loop
 * restarts whenever vm.screen changes, and its countdown is local state shown as an overlay above
 * the customer screen.
 */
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

    // Timer idle: torna alla lista da Prodotto/Menù/Carrello (preavviso nei 15 s finali).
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
                KScreen.MENU, KScreen.PRODUCT, KScreen.COMBO, KScreen.CART -> {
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
