/*
 * Ignores the item it receives and always returns null.
 */
package it.cytelin.pos.ui

import kotlin.jvm.functions.Function1

private object CategoryRowNoKey : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? {
        return null
    }

}
