/*
 * Maps a list index to its item's content type, which may be null; an index outside items throws.
 */
package it.cytelin.pos.ui

/** Tipo di riga calcolato dall'elemento all'indice dato. */
class CrudListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
