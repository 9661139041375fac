/*
 * Returns null for any input, so items get no specific content type.
 */
package it.cytelin.pos.ui

/** Tipo di contenuto predefinito: nessuno. */
private object MenuGridDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
