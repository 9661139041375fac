/*
 * Holds the view model so that dispose always turns barcodeOnSale off, whatever value it held
 * before.
 */
package it.cytelin.pos.ui

import androidx.compose.runtime.DisposableEffectResult

/**
 * A [DisposableEffect] result that resets the barcode-on-sale flag
 * when the composed screen leaves the composition.
 */
class BarcodeOnSaleDisposable(
    private val vm: PosViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        vm.barcodeOnSale = false
    }
}
