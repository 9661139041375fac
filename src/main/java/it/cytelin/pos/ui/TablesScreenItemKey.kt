/*
 * Maps a grid index to a key by applying key to items[index].
 */
package it.cytelin.pos.ui

class TablesScreenItemKey<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any {
        return key.invoke(items[index])
    }
}
