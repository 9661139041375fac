/*
 * Ignores the item it receives and always returns null.
 */
package it.cytelin.pos.ui

import kotlin.jvm.functions.Function1

private object DeptGridNoKey : Function1<Any?, Any?> {
    override fun invoke(p1: Any?): Any? {
        return null
    }

}
