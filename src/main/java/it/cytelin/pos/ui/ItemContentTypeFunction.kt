/*
 * Turns a per-item content-type function into a lookup by position in a fixed list.
 */
package it.cytelin.pos.ui

private class ItemContentTypeFunction(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
