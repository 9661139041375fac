/*
 * Turns an item-based contentType function into an index-based one by reading items[index] first.
 */
package it.cytelin.pos.ui

class TablesScreenItemContentType<T>(
    private val contentType: (T) -> kotlin.Any?,
    private val items: List<T>,
) : (kotlin.Int) -> kotlin.Any? {
    override operator fun invoke(index: kotlin.Int): kotlin.Any? {
        return contentType.invoke(items[index])
    }
}
