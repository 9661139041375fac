/*
 * Compose helpers for a stock screen. Thin accessors read and write MutableState holders for
 * search, filter, flags, expansion and the selected product or category, and the toggle helpers
 * flip a boolean through them. PendingStockMoves reports how many moves are waiting to be sent and
 * lists the rejected ones, routing each removal to the view model. stockInfoFor picks a product's
 * stock display, and stockProductItems feeds products into a lazy list.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.cytelin.pos.cloud.StockCat
import it.cytelin.pos.cloud.StockProd
import it.cytelin.pos.core.StockInfo
import it.cytelin.pos.core.StockView
import it.cytelin.pos.core.formatQty
import it.cytelin.pos.data.StockMoveOut

private fun readSearch(state: MutableState<String?>): String? = state.value

private fun readFilter(state: MutableState<String?>): String? = state.value

private fun readFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readExpanded(state: MutableState<Boolean>): Boolean = state.value

private fun setExpanded(state: MutableState<Boolean>, v: Boolean) {
    state.value = v
}

private fun readProd(state: MutableState<StockProd?>): StockProd? = state.value

private fun readCat(state: MutableState<StockCat?>): StockCat? = state.value

private fun refreshStock(model: PosViewModel) {
    model.loadStock()
}

/** Movimenti in attesa di invio (senza errore) e movimenti respinti, rimovibili. */
@Composable
private fun PendingStockMoves(
    moves: List<StockMoveOut>,
    names: Map<String, String>,
    model: PosViewModel
) {
    Column(Modifier.padding(10.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The count covers only moves with an empty error, so a rejected move is never counted
        // here as well as listed below.
        Text(
            "Movimenti in attesa di invio: ${moves.count { it.error.isEmpty() }}",
            fontWeight = FontWeight.Bold
        )
        // Only moves that carry an error get a row and a remove button.
        moves.filter { it.error.isNotEmpty() }.forEach { m ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                // An unknown productId falls back to a generic label. Only a positive quantity
                // gets an explicit "+", so 3 shows as "+" followed by formatQty(3), while zero
                // shows with no sign.
                Text(
                    "${names[m.productId] ?: "Prodotto"} ${if (m.qty > 0) "+" else ""}${formatQty(m.qty)}: rifiutato (${m.error})",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.weight(1f)
                )
                // Removal is keyed by externalId, not productId, so two moves for the same product
                // are removed separately.
                TextButton(onClick = { model.removeStockMove(m.externalId) }) { Text("Rimuovi") }
            }
        }
    }
}

@Composable
private fun CategoryLabel(c: StockCat) { Text(c.name + if (c.manageStock) " ●" else "") }

private fun onFilterChange(state: MutableState<String?>, value: String) {
    setFilter(state, value)
}

private fun toggleExpanded(state: MutableState<Boolean>) {
    // Toggling reads the current value and writes its negation, so two toggles restore the start
    // state.
    setExpanded(state, !readExpanded(state))
}

private fun toggleFlag(state: MutableState<Boolean>) {
    setFlag(state, !readFlag(state))
}

private fun selectCat(cat: StockCat, state: MutableState<StockCat?>) {
    setCat(state, cat)
}

private fun clearProd(state: MutableState<StockProd?>) {
    setProd(state, null)
}

private fun clearCat(state: MutableState<StockCat?>) {
    setCat(state, null)
}

private fun clearSearch(state: MutableState<String?>) {
    setSearch(state, null)
}

private fun searchByCategory(cat: StockCat, state: MutableState<String?>) {
    // The search is set to the category id, not its display name.
    setSearch(state, cat.id)
}

private fun stockInfoFor(state: State<Map<String, StockInfo>>, product: StockProd): StockInfo? {
    // An entry in the shared map always takes precedence over the product's own quantity.
    val existing = readStockMap(state)[product.id]
    return existing
        ?: if (product.manageStock) {
            StockInfo(product.quantity, StockView.color(product.quantity, product.minLevel))
        } else {
            null
        }
}

private fun LazyListScope.stockProductItems(
    products: List<StockProd>,
    stockMap: State<Map<String, StockInfo>>,
    selected: MutableState<StockProd?>
) {
    items(
        count = products.size,
        key = { index -> productKey(products[index]) }
    ) { index ->
        StockItem(products, stockMap, selected, index)
    }
}

private fun productKey(p: StockProd): Any = p.id
