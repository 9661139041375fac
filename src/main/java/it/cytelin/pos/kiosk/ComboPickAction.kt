/*
 * Click handler that forwards the product id to the view model's comboPick.
 */
package it.cytelin.pos.kiosk

import it.cytelin.pos.data.Product

class ComboPickAction(
    private val vm: KioskViewModel,
    private val p: Product
) : Function0<Unit> {
    override operator fun invoke() {
        vm.comboPick(p.id)
    }
}
