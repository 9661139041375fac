/*
 * The same adapter for content type: the index is looked up in items, then passed to contentType.
 */
package it.cytelin.pos.ui

internal class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
