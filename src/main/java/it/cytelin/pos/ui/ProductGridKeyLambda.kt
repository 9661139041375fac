/*
 * Turns a per-item key function into an index-based one by looking up items[index].
 */
package it.cytelin.pos.ui

class ProductGridKeyLambda<T : Any>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
