/*
 * Bundles tile and chip dimensions, paddings and text sizes into one private value.
 */
package it.cytelin.pos.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

private data class SizeSpec(
    val tileMin: Dp, val tileHeight: Dp, val tileText: TextUnit,
    val chipWidth: Dp, val chipPadding: Dp, val chipText: TextUnit,
)
