/*
 * A single shared function object that returns null for every item.
 */
package it.cytelin.pos.ui

internal object NoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
