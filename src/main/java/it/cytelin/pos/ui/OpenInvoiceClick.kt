/*
 * Click handler that passes opening its invoice to the view model.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Invoice

internal class OpenInvoiceClick(
    private val vm: PosViewModel,
    private val inv: Invoice,
) : () -> Unit {
    override fun invoke() {
        vm.openInvoice(inv)
    }
}
