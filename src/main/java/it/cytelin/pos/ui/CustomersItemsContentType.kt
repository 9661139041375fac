/*
 * Maps an index to that customer's content type; an out-of-range index throws
 * IndexOutOfBoundsException.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Customer

internal class CustomersItemsContentType(
    private val contentType: (Customer) -> Any?,
    private val items: List<Customer>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
