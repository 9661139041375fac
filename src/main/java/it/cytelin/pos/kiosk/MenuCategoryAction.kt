/*
 * Click handler that sets the view model's selected category to this category's id.
 */
package it.cytelin.pos.kiosk

import it.cytelin.pos.data.Category

class MenuCategoryAction(
    private val vm: KioskViewModel,
    private val cat: Category
) : Function0<Unit> {
    override operator fun invoke() {
        vm.selectedCategoryId = cat.id
    }
}
