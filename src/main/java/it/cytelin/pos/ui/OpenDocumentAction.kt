/*
 * A click callback object that, when invoked, asks the view model to open the receipt it holds.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Receipt

internal class OpenDocumentAction(
    private val vm: PosViewModel,
    private val receipt: Receipt,
) : () -> Unit {
    override fun invoke() { vm.openDocument(receipt) }
}
