/*
 * A dispose handler for a DisposableEffect: when the effect leaves composition, it switches the
 * view model's barcode-on-documents flag off.
 */
package it.cytelin.pos.ui

import androidx.compose.runtime.DisposableEffectResult

internal class BarcodeOnDocsReset(
    private val vm: PosViewModel,
) : DisposableEffectResult {
    override fun dispose() { vm.setBarcodeOnDocs(false) }
}
