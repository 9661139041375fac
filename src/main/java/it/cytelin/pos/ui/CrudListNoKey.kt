/*
 * A content-type function that maps every item to null, giving all rows one type.
 */
package it.cytelin.pos.ui

/** Tipo di contenuto predefinito: nessuno. */
object CrudListNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
