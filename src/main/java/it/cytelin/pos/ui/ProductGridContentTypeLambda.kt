/*
 * Turns a per-item content-type function into an index-based one via items[index]; the result may
 * be null.
 */
package it.cytelin.pos.ui

class ProductGridContentTypeLambda<T : Any>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
