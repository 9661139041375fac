/*
 * Maps a grid index to a key by applying key to items[index].
 */
package it.cytelin.pos.ui

class TablesScreenItemKey<T>(
    private val key: (T) -> kotlin.Any,
    private val items: List<T>,
) : (kotlin.Int) -> kotlin.Any {
    override operator fun invoke(it: kotlin.Int): kotlin.Any {
        return key.invoke(items[it])
    }
}
