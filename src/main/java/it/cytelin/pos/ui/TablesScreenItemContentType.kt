/*
 * Turns an item-based contentType function into an index-based one by reading items[index] first.
 */
package it.cytelin.pos.ui

class TablesScreenItemContentType<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override operator fun invoke(index: Int): Any? {
        return contentType.invoke(items[index])
    }
}
