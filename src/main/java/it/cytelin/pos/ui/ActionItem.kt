/*
 * Describes one selectable entry: a label, an optional subtitle, a danger flag and the callback it
 * runs.
 */
package it.cytelin.pos.ui

internal class ActionItem(
    val label: String,
    val sub: String? = null,
    val danger: Boolean = false,
    val action: () -> Unit,
)
