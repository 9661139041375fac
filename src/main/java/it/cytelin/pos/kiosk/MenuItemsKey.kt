/*
 * Maps a menu list index to the key lambda's result for that item.
 */
package it.cytelin.pos.kiosk

class MenuItemsKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : Function1<Int, Any?> {
    override operator fun invoke(i: Int): Any? = key(items[i])
}
