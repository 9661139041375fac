/*
 * Adapts a per-product content-type function to index lookup; the result may be null.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Product

/**
 * Content-type classifier for item lists.
 */
class SearchDialogContentType(
    private val contentType: (Product) -> Any?,
    private val items: List<Product>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
