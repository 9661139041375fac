/*
 * Maps a list index to the key the given function derives from that customer.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Customer

internal class CustomersItemsKey(
    private val key: (Customer) -> Any,
    private val items: List<Customer>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
