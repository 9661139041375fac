/*
 * Stores dept in withText, so anything reading that state recomposes with this department.
 */
package it.cytelin.pos.ui

import androidx.compose.runtime.MutableState

import it.cytelin.pos.data.FiscalDept


internal class DeptGridSelectDept(
    val dept: FiscalDept,
    val withText: MutableState<FiscalDept?>
) : Function0<Unit> {
    override fun invoke() {
        withText.value = dept
    }

}
