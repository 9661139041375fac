/*
 * Function object that maps every customer to null, giving no key.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Customer

internal object CustomersItemsDefaultKey : (Customer) -> Any? {
    override fun invoke(item: Customer): Any? = null
}
