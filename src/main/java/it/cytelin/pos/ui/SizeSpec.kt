/*
 * Bundles tile and chip dimensions, paddings and text sizes into one value shared by the sale
 * screen pieces.
 */
package it.cytelin.pos.ui

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit

internal data class SizeSpec(
    val tileMin: Dp, val tileHeight: Dp, val tileText: TextUnit,
    val chipWidth: Dp, val chipPadding: Dp, val chipText: TextUnit,
)
