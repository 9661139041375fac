/*
 * Maps a list position to its item's content type; an index outside items throws.
 */
package it.cytelin.pos.ui

class ReceiptItemContentType(contentType: (Any?) -> Any?, items: List<Any?>) : (Int) -> Any? {

    private val contentType = contentType

    private val items = items

    override fun invoke(index: Int): Any? = contentType.invoke(items.get(index))
}
