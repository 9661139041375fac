/*
 * Each call assigns menu m to vm.menuDraft, as a no-argument callback.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Menu

/** Apre un menu come modello in modifica. */
private class MenuDraftAction(
    private val vm: PosViewModel,
    private val m: Menu,
) : () -> Unit {
    override fun invoke() {
        vm.menuDraft = m
    }
}
