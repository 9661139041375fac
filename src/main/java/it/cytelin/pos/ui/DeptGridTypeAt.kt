/*
 * Turns an index into the content type that contentType gives for the element of items at that
 * index.
 */
package it.cytelin.pos.ui

import kotlin.jvm.functions.Function1

private class DeptGridTypeAt(
    val contentType: Function1<Any?, Any?>,
    val items: List<Any?>
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType.invoke(items.get(index))
    }

}
