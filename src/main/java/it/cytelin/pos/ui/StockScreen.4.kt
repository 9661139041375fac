/*
 * Builds the stock-management dialogs for a category and for a single product. The category
 * dialog's switch and minimum field write into MutableState holders. Its confirm button reads
 * those holders, saves through PosViewModel and then closes. The product dialog creates its
 * editable state here, keyed to the product, and passes all of it to a section composable that
 * renders the fields.
 */
package it.cytelin.pos.ui

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import it.cytelin.pos.cloud.StockCat
import it.cytelin.pos.cloud.StockProd
import it.cytelin.pos.core.StockInfo
import java.text.SimpleDateFormat
import java.util.Locale

// Category stock dialog: "manage stock" switch callback
private fun onCategoryManageChange(manage: MutableState<Boolean>, checked: Boolean) {
    manage.value = checked
}

// Category stock dialog: minimum-level field callback
private fun onCategoryMinChange(minTxt: MutableState<String>, text: String) {
    minTxt.value = text
}

// Category stock dialog confirm button: saves the category override and closes; disabled while busy
@Composable
private fun CategoryStockConfirmButton(
    model: PosViewModel, cat: StockCat, onDismiss: () -> Unit,
    manage: MutableState<Boolean>, minTxt: MutableState<String>
) {
    // The remembered click lambda reads manage and minTxt at click time, so it saves the values
    // currently entered. The dialog closes only after saveStockCategory has been called.
    TextButton(
        onClick = remember(model, cat, onDismiss) {
            {
                model.saveStockCategory(cat.id, manage.value, parseNum(minTxt.value))
                onDismiss()
            }
        },
        enabled = !model.stockBusy
    ) { Text("Salva") }
}

/**
 * Closes through onDismiss without calling any save.
 */
@Composable
private fun CategoryStockDismissButton(onDismiss: () -> Unit) {
    TextButton(onClick = onDismiss) { Text("Annulla") }
}

// ---- Scorte prodotto (modale): manageStock override, min, unità, loc, carico, rettifica ----
@Composable
private fun ProductStockDialog(
    model: PosViewModel, prod: StockProd, info: StockInfo,
    units: List<String>, suppliersByUnit: Map<String, List<String>>, onDismiss: () -> Unit
) {
    // All state is keyed on prod.id. Opening another product resets the fields to that product's
    // values, while recompositions for the same product keep the edits.
    val manage = remember(prod.id) { mutableStateOf(prod.manageStockOverride) }   // null=eredita, true, false
    val minTxt = remember(prod.id) { mutableStateOf(numText(prod.minLevelOverride)) }
    val unit = remember(prod.id) { mutableStateOf(prod.unit) }
    // Each product starts with location "LOAD", adjReason false and empty quantity and cost
    // fields.
    val loc = remember(prod.id) { mutableStateOf("LOAD") }
    val newUnit = remember(prod.id) { mutableStateOf("") }
    val qtyTxt = remember(prod.id) { mutableStateOf("") }
    val costTxt = remember(prod.id) { mutableStateOf("") }
    val adjReason = remember(prod.id) { mutableStateOf(false) }
    // Created once per dialog instance rather than on every recomposition, and passed to the
    // section for formatting.
    val df = remember { SimpleDateFormat("dd/MM HH:mm", Locale.ITALY) }

    // The confirm slot receives only onDismiss. Saving, if any, happens inside
    // ProductStockDialogSection through model.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { ProductStockDialogButtons(onDismiss) },
        title = { Text(prod.name) },
        text = {
            ProductStockDialogSection(prod, minTxt, model, manage, unit, newUnit, suppliersByUnit, costTxt, loc, qtyTxt, adjReason, info, units, df)
        }
    )
}
