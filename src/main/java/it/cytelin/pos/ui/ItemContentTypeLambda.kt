/*
 * Adapts a per-item content-type function to an index by looking the item up in the list.
 */
package it.cytelin.pos.ui

/**
 * Lambda function for retrieving the content type of an item by index.
 */
class ItemContentTypeLambda(private val contentType: (Any) -> Any?, private val items: List<Any>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
