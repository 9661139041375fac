/*
 * Maps a list index to the key computed from its item; an index outside items throws.
 */
package it.cytelin.pos.ui

/** Chiave della riga calcolata dall'elemento all'indice dato. */
class CrudListKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
