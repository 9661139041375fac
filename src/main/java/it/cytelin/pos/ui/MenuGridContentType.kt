/*
 * Turns an item-based contentType function into an index-based one by looking up items.
 */
package it.cytelin.pos.ui

/** Tipo di contenuto dell'item alla posizione data. */
private class MenuGridContentType(
    private val contentType: ((Any) -> Any?),
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int) = contentType(items[index])
}
