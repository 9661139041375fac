/*
 * Hosts the Compose point-of-sale screen, reads a keyboard-style barcode scanner and handles
 * requests to open Settings. Key-down events go character by character into BarcodeReader, and on
 * Enter or Tab the finished code is handed to PosViewModel. A request to open Settings is a
 * process-wide flag that openSettingsUnlocked sets and then starts this activity. onCreate or
 * onNewIntent clears the flag and increments openSettings, which Compose passes to PosRoot. A
 * second static flag limits the splash screen to once per process.
 */
package it.cytelin.pos

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import it.cytelin.pos.core.BarcodeReader
import it.cytelin.pos.ui.EsysTheme
import it.cytelin.pos.ui.PosViewModel

class MainActivity : ComponentActivity() {

    private val vm: PosViewModel by viewModels()
    private val barcode = BarcodeReader()
    /**
     * This is a counter, not a boolean, so every request changes the observed value. For example,
     * two requests move it from 0 to 1 to 2, and PosRoot sees each one even though the value never
     * resets.
     */
    private var openSettings by mutableIntStateOf(0)

    /**
     * Uno scanner HID si comporta come una tastiera: raccolgo qui i
     * caratteri stampabili e, a Enter o Tab, consegno il codice letto
     * al ViewModel. Se il ViewModel lo accetta, l'evento è consumato.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.action == KeyEvent.ACTION_DOWN) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_ENTER,
                KeyEvent.KEYCODE_NUMPAD_ENTER,
                KeyEvent.KEYCODE_TAB -> {
                    // If onEnter returns no code, or scanBarcode rejects it, the key falls through
                    // to super so ordinary text fields still get Enter and Tab.
                    barcode.onEnter(event.eventTime)?.let { code ->
                        if (vm.scanBarcode(code)) return true
                    }
                }
                else -> {
                    val c = event.unicodeChar
                    // The range 33..126 is printable ASCII without the space. Keys with no
                    // character (unicodeChar 0) and control keys never reach the reader.
                    if (c in 33..126) barcode.onChar(c.toChar(), event.eventTime)
                }
            }
        }
        return super.dispatchKeyEvent(event)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // This must run before setContent so that the first composition already sees openSettings
        // above zero and skips the splash.
        takeSettingsRequest()   // caso: l'app è partita con una richiesta di Impostazioni
        setContent {
            EsysTheme {
                // Lo splash si mostra una sola volta per processo, e non
                // se l'app è partita per aprire le Impostazioni.
                var showSplash by remember { mutableStateOf(!splashShown && openSettings == 0) }
                Box(Modifier.fillMaxSize()) {
                    PosRoot(openSettings = openSettings)
                    if (showSplash) {
                        SplashScreen(onFinished = {
                            showSplash = false
                            splashShown = true
                        })
                    }
                }
            }
        }
    }

    // Con l'Activity già aperta la richiesta arriva qui e non in onCreate.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeSettingsRequest()
    }

    /**
     * Consuma la richiesta di Impostazioni una sola volta, incrementando
     * il contatore che la UI osserva.
     */
    private fun takeSettingsRequest() {
        // Clearing the flag before incrementing means a repeated call, such as a later onNewIntent
        // with no new request, does not open Settings again.
        if (settingsRequest) {
            settingsRequest = false
            openSettings++
        }
    }

    companion object {
        // Richiesta di aprire le Impostazioni, letta in onCreate o onNewIntent.
        @Volatile
        private var settingsRequest = false

        // Lo splash si mostra una volta per processo.
        private var splashShown = false

        /**
         * The flag is set before startActivity so the activity can read it. CLEAR_TOP with
         * SINGLE_TOP reuses an existing top instance, so the request arrives through onNewIntent
         * instead of a new activity.
         */
        fun openSettingsUnlocked(from: Context) {
            settingsRequest = true
            from.startActivity(
                Intent(from, MainActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            )
        }
    }
}
