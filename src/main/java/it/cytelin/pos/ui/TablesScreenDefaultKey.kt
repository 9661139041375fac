/*
 * Function object that ignores its argument and returns null for every input.
 */
package it.cytelin.pos.ui

// Default content type for grid items: always null.
object TablesScreenDefaultKey : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
