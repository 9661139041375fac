/*
 * Holds one compile-time constant naming the shared POS code.
 */
package it.cytelin.pos.shared

object Shared {
    const val NAME = "ESys POS shared"
}
