/*
 * Turns an index into the key that key computes for the element of items at that index.
 */
package it.cytelin.pos.ui

import kotlin.jvm.functions.Function1

private class DeptGridKeyAt(
    val key: Function1<Any?, Any>,
    val items: List<Any?>
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key.invoke(items.get(index))
    }

}
