/*
 * Draws one lazy-list row for the item at a given index: a full-width clickable Row that holds
 * caller-supplied content, followed by a divider. The item is read from items by position, so the
 * index must be valid for that list.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Contenuto di una riga: riga cliccabile seguita da un divisore. */
class CrudListItemContent<T>(
    private val items: List<T>,
    private val onClick: (T) -> Unit,
    private val row: @Composable RowScope.(T) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Keyed on onClick and item, the lambda stays the same across recompositions until one of
        // them changes, so clickable is not handed a new callback each time.
        val onRowClick = remember(onClick, item) { { onClick(item) } }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = onRowClick)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            row(item)
        }
        // A divider is drawn after every row, including the last one.
        HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
    }
}
