/*
 * Sets up the app's Material 3 colors: two fixed schemes, one dark and one light, with one chosen
 * at composition time from the system dark-mode setting. It also holds a list of ARGB color values
 * and a helper that picks dark or white content for a background by luminance. For example, a
 * white background has luminance 1.0, which is above 0.45, so the helper returns the dark color.
 * UI wrapped in EsysTheme reads these colors through MaterialTheme.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance

/**
 * Color roles not named here keep the defaults of darkColorScheme.
 */
private val Dark = darkColorScheme(
    primary = Color(0xFFFFB454), onPrimary = Color(0xFF2B1B00), primaryContainer = Color(0xFF5A3B00),
    onPrimaryContainer = Color(0xFFFFDDB0),
    secondary = Color(0xFF7FD1C1), onSecondary = Color(0xFF00382F), secondaryContainer = Color(0xFF1F4E46),
    onSecondaryContainer = Color(0xFFB9F0E4),
    tertiary = Color(0xFF8CB8FF), onTertiary = Color(0xFF00285C), tertiaryContainer = Color(0xFF1E3F6E),
    onTertiaryContainer = Color(0xFFD6E3FF),
    background = Color(0xFF11151B), onBackground = Color(0xFFE6EAF0),
    surface = Color(0xFF171C24), onSurface = Color(0xFFE6EAF0), surfaceVariant = Color(0xFF242B36),
    onSurfaceVariant = Color(0xFFB4BDCA),
    error = Color(0xFFFF8A80), onError = Color(0xFF4A0A05),
    outline = Color(0xFF4A5462),
)

/**
 * Color roles not named here keep the defaults of lightColorScheme.
 */
private val Light = lightColorScheme(
    primary = Color(0xFF9A5B00), onPrimary = Color(0xFFFFFFFF), primaryContainer = Color(0xFFFFDDB0),
    onPrimaryContainer = Color(0xFF311B00),
    secondary = Color(0xFF1F6B5E), onSecondary = Color(0xFFFFFFFF), secondaryContainer = Color(0xFFBDEDE2),
    onSecondaryContainer = Color(0xFF00201B),
    tertiary = Color(0xFF2F5FA8), onTertiary = Color(0xFFFFFFFF), tertiaryContainer = Color(0xFFD6E3FF),
    onTertiaryContainer = Color(0xFF001B3E),
    background = Color(0xFFF6F3EE), onBackground = Color(0xFF1C1B19),
    surface = Color(0xFFFFFCF7), onSurface = Color(0xFF1C1B19), surfaceVariant = Color(0xFFEAE4DA),
    onSurfaceVariant = Color(0xFF4D4639),
    error = Color(0xFFB3261E), onError = Color(0xFFFFFFFF),
    outline = Color(0xFF8A8172),
)

/** Palette di colori ARGB. */
val Palette = listOf(
    0xFF8D6E63, 0xFF3D7EA6, 0xFF5B8C5A, 0xFFD98E04, 0xFFB5523B, 0xFFC0392B,
    0xFF9B5DE5, 0xFF607D8B, 0xFF00897B, 0xFFAD1457, 0xFF455A64, 0xFF6D4C41
)

/**
 * Wraps content so that every descendant composable gets either the Dark or the Light scheme.
 */
@Composable
fun EsysTheme(content: @Composable () -> Unit) {
    // The system setting is read during composition, so the chosen scheme follows it each time
    // this recomposes.
    MaterialTheme(colorScheme = if (isSystemInDarkTheme()) Dark else Light, content = content)
}

/** Colore di contenuto (scuro/bianco) leggibile su un colore di sfondo. */
fun onColor(bg: Color): Color =
    if (bg.luminance() > 0.45f) Color(0xFF1B1B1B) else Color.White
