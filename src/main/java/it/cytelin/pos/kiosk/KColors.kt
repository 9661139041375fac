/*
 * Converts a KioskTheme's colour values into Compose Colors and derives the muted and line tints
 * from ink.
 */
package it.cytelin.pos.kiosk

import androidx.compose.ui.graphics.Color

import it.cytelin.pos.core.KioskTheme

class KColors(t: KioskTheme) {
    val accent = Color(t.accent)
    val onAccent = Color(t.onAccent)
    val ground = Color(t.ground)
    val ink = Color(t.ink)
    val card = Color(t.card)
    val dark = Color(t.dark)
    val onDark = Color(t.onDark)
    /**
     * These tints keep ink's hue and only lower alpha, so they follow whatever ink the theme
     * supplies.
     */
    val muted = ink.copy(alpha = 0.7f)
    val line = ink.copy(alpha = 0.14f)
}
