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
import android.view.MotionEvent
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import it.cytelin.pos.MainActivity
import it.cytelin.pos.ui.EsysTheme
import it.cytelin.pos.ui.PosViewModel

class KioskActivity : ComponentActivity() {

    private val vm: KioskViewModel by viewModels()
    private val posVm: PosViewModel by viewModels()
    private var locked = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Linked before setContent, so the composed UI has the connection from its first frame.
        vm.setPos(posVm)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        hideBars()
        setContent {
            EsysTheme {
                KioskRoot(
                    vm = vm,
                    posVm = posVm,
                    onOpenCash = { openCash() },
                    onLockChange = { setLocked(it) },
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
