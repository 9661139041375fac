/*
 * Adapts a per-product key function to index lookup; an index outside items throws.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Product

/**
 * Maps a list index to the key of the item at that position.
 */
class SearchDialogItemKey(
    private val key: (Product) -> Any,
    private val items: List<Product>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
