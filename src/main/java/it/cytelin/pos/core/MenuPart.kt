/*
 * A menu part: a key paired with its total in integer cents.
 */
package it.cytelin.pos.core

data class MenuPart(val key: String, val totalCents: Long)
