/*
 * Renders stock UI: a coloured quantity pill and a dialog for editing a category's stock
 * management and minimum level. QtyPill maps a StockInfo's level to colours, while
 * CategoryStockDialog keeps edits in local Compose state and sends them to
 * PosViewModel.setCategoryStock only when the confirm button is pressed.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import it.cytelin.pos.cloud.StockCat
import it.cytelin.pos.core.StockColor
import it.cytelin.pos.core.StockInfo

// Rounded pill showing the stock quantity, coloured by stock level.
@Composable
fun QtyPill(info: StockInfo) {
    // The when is used as an expression with no else, so it must cover every StockColor value and
    // a new level will not compile until it gets a branch here.
    val (bg, fg) = when (info.color) {
        StockColor.GREEN  -> Color(0xFF2E7D32) to Color.White
        StockColor.YELLOW -> Color(0xFFFBC02D) to Color.Black
        StockColor.RED    -> Color(0xFFC62828) to Color.White
    }
    // Modifier order matters: clip comes before background so the fill is rounded, and padding
    // comes after it so the space falls inside the coloured area.
    Text(info.text, color = fg, fontWeight = FontWeight.Bold,
        modifier = Modifier.clip(RoundedCornerShape(12.dp)).background(bg)
            .padding(horizontal = 10.dp, vertical = 2.dp))
}

@Composable
private fun CategoryStockDialog(model: PosViewModel, cat: StockCat, onDismiss: () -> Unit) {
    // remember has no keys, so both values are seeded from cat once, and a different cat passed
    // while the dialog stays open will not reset them.
    var manage by remember { mutableStateOf(cat.manageStock) }
    // The minimum is held as raw text so the user can type freely, and it is converted only on
    // confirm.
    var min by remember { mutableStateOf(numText(cat.minLevel)) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Categoria ${cat.name}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // weight(1f) lets the label take the free width and pushes the switch to the row's
                // end.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Tutti i prodotti a magazzino",
                        modifier = Modifier.weight(1f))
                    Switch(checked = manage, onCheckedChange = { manage = it })
                }
                Text("Vale anche per i prodotti aggiunti dopo. " +
                    "Un prodotto si può escludere dalla sua scheda.",
                    style = MaterialTheme.typography.bodySmall)
                Field("Scorta minima dei prodotti (vuoto = nessuna)", min,
                    { min = it }, keyboardType = KeyboardType.Decimal)
                Text("Serve la rete.", style = MaterialTheme.typography.bodySmall)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                model.setCategoryStock(cat.id, manage, Pricing.parse(min).toDouble())
                onDismiss()
            }) { Text("ESEGUI ORA") }
        },
        dismissButton = { TextButton(onDismiss) { Text("APPORTA MODIFICHE") } }
    )
}
