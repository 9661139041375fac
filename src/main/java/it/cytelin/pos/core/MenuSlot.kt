/*
 * A named menu slot, whether it must be filled, and its choices.
 */
package it.cytelin.pos.core

data class MenuSlot(val name: String, val required: Boolean, val choices: List<MenuChoice>)
