/*
 * Draws one menu tile for a lazy grid: the grid's index picks a menu and its products from items,
 * and the tile shows the menu name at the top and a price line at the bottom. Sizes come from
 * spec, the price from vm.menuFromCents, and a tap runs a MenuClickAction built from vm and that
 * menu.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.Product

/**
 * The grid's item content calls it with its scope and index; index must be below items.size or
 * items[index] throws.
 */
internal class SaleScreenMenuGridItem(
    private val items: List<Pair<Menu, List<Product>>>,
    private val spec: SizeSpec,
    private val vm: PosViewModel,
) {
    @Composable
    operator fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        val (menu, products) = items[index]
        // Every tile gets this same fill, and onColor derives both text colours from it.
        val accent = Color(0xFFCC3D1A)
        // Clip comes before background and clickable so fill and ripple follow the rounded
        // corners; padding comes last so the 8 dp inset shrinks the content, not the tap area.
        // Remember keyed on vm and menu reuses one MenuClickAction across recompositions.
        Box(
            modifier =
                Modifier
                    .height(spec.tileHeight)
                    .clip(RoundedCornerShape(10.dp))
                    .background(accent)
                    .clickable(onClick = remember(vm, menu) { MenuClickAction(vm, menu) })
                    .padding(8.dp),
            contentAlignment = Alignment.TopStart,
        ) {
            // SpaceBetween pins the name to the top and the price to the bottom of the
            // fixed-height tile.
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
                horizontalAlignment = Alignment.Start,
            ) {
                // Label più "bold" + line-height stretto
                Text(
                    text = menu.name,
                    color = onColor(accent),
                    fontSize = spec.tileText,
                    fontWeight = FontWeight.Bold,
                    lineHeight = spec.tileText * 1.2f,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )

                // The name's line height is 1.2 times spec.tileText and this price text is 0.92
                // times it, so 16 sp gives 19.2 sp and 14.72 sp.
                Text(
                    text = "da € ${vm.menuFromCents(menu, products).toEuro()}",
                    modifier = Modifier.fillMaxWidth(),
                    color = onColor(accent),
                    fontSize = spec.tileText * 0.92f,
                    textAlign = TextAlign.End,
                    maxLines = 1,
                )
            }
        }
    }
}
