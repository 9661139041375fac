/*
 * Each call adds one sale for dept through vm.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.FiscalDept


internal class DeptGridAddSale(
    val vm: PosViewModel,
    val dept: FiscalDept
) : Function0<Unit> {
    override fun invoke() {
        // Remaining parameters keep their defaults
        vm.addDeptSale(dept)
    }

}
