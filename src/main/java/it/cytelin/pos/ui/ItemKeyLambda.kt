/*
 * Adapts a per-item key function to index-based lookup over a fixed list.
 */
package it.cytelin.pos.ui

/**
 * Lambda function for retrieving an item key by index.
 */
class ItemKeyLambda(private val key: (Any) -> Any, private val items: List<Any>) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
