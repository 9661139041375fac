/*
 * Draws the search-dialog row for the product at a given index. The whole row is clickable and
 * calls onPick with that product. The name fills the spare width, and the price for the
 * constructor's priceList is shown in bold.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Product

/**
 * Composable for a single product row in the search dialog.
 * Shows product name on the left and price on the right.
 */
class SearchDialogItemContent(
    private val items: List<Product>,
    private val onPick: (Product) -> Unit,
    private val priceList: Int,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val p = items[index]
        // Remembered per callback and product, so recompositions reuse one handler until either
        // changes.
        val onClick = remember(onPick, p) { SearchDialogPickAction(onPick, p) }
        Row(
            Modifier
                .fillMaxWidth()
                .clickable(onClick = onClick)
                .padding(vertical = 12.dp),
        ) {
            Text(
                p.name,
                modifier = Modifier.weight(1f),
            )
            Text(
                p.price(priceList).toEuro(),
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
