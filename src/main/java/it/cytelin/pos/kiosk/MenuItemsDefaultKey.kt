/*
 * Key selector that returns null for every category, whatever its fields.
 */
package it.cytelin.pos.kiosk

import it.cytelin.pos.data.Category

object MenuItemsDefaultKey : Function1<Category, Nothing?> {
    override operator fun invoke(c: Category): Nothing? = null
}
