/*
 * Draws one department tile in a lazy grid. Content takes the department at index i and paints a
 * rounded box with a fixed background and a height from spec. The number and name sit at the top,
 * and the VAT rate is right-aligned at the bottom. The tap and long-press handlers are remembered,
 * so recomposition reuses them.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import it.cytelin.pos.core.formatRate
import it.cytelin.pos.data.FiscalDept

/** Tasto reparto: rettangolo colorato, numero + nome, poi l'IVA in basso a destra. */
internal class DeptGridItem(
    private val items: List<FiscalDept>,
    private val spec: SizeSpec,
    private val vm: PosViewModel,
    private val withText: MutableState<FiscalDept?>,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun LazyGridItemScope.Content(i: Int) {
        // i must be a valid index into items, or this throws IndexOutOfBoundsException.
        val d = items[i]
        val bg = Color(0xFF5C6BC0)
        // fg is computed from bg through onColor, so both texts follow the background.
        val fg = onColor(bg)
        // Keyed only on d, so this instance survives recomposition until the tile shows another
        // department.
        val long   = remember(d) { DeptGridSelectDept(d, withText) }
        // Keyed on both vm and d, so a change to either rebuilds the tap handler.
        val click  = remember(vm, d) { DeptGridAddSale(vm, d) }
        val shape  = RoundedCornerShape(10.dp)
        // Order matters: clip before background rounds the fill, and padding after
        // combinedClickable keeps the padded margin clickable.
        Box(
            modifier = Modifier
                .height(spec.tileHeight)
                .clip(shape)
                .background(bg)
                .combinedClickable(onClick = click, onLongClick = long)
                .padding(8.dp),
        ) {
            // SpaceBetween pins the title to the top and the rate to the bottom of the
            // fixed-height tile.
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceBetween,
            ) {
                // Line height is 1.2 times the font size, so two lines of 16sp text need 38.4sp.
                Text(
                    text = d.number.toString() + " " + d.name,
                    color = fg,
                    fontSize = spec.tileText,
                    fontWeight = FontWeight.Bold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    lineHeight = spec.tileText * 1.2f,
                )
                // If vatOf returns null, the bottom line shows an empty string but keeps its slot.
                val vr = vm.vatOf(d)
                // fillMaxWidth is needed for TextAlign.End to push the rate to the right edge.
                Text(
                    text = vr?.let { formatRate(it.rate) } ?: "",
                    color = fg,
                    fontSize = spec.tileText * 0.92f,
                    maxLines = 1,
                    textAlign = TextAlign.End,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}
