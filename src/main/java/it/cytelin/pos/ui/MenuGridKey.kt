/*
 * Maps a grid position to its item's key by applying key to items at that index.
 */
package it.cytelin.pos.ui

/** Chiave dell'item alla posizione data. */
private class MenuGridKey(
    private val key: ((Any) -> Any),
    private val items: List<Any>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(items[index])
}
