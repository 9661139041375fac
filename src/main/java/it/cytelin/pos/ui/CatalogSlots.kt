/*
 * Holds reusable composable lambdas for the catalog screen: button labels, fixed status texts, a
 * fiscal printer hint and a VAT rate row. Each lambda is built once as a val, so callers pass the
 * same instance as slot content on every recomposition. Lambdas with a RowScope receiver fit
 * row-based slots such as button content, and the plain ones fit other slots.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import it.cytelin.pos.data.VatRate

object CatalogSlots {
    /**
     * Renders nothing, for slots that need non-null content but should stay blank.
     */
    internal val emptyContent: @Composable (() -> Unit) = @Composable {
    }

    internal val saveButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Salva")
    }

    internal val deleteButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        // The colour is read from MaterialTheme during composition, so it follows theme changes.
        Text("Elimina", color = MaterialTheme.colorScheme.error)
    }

    internal val cancelButtonText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Annulla")
    }

    internal val allOnTotemText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Tutte sul totem")
    }

    internal val noneText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Nessuna")
    }

    internal val soldOutTodayText: @Composable (() -> Unit) = @Composable {
        Text("Esaurito oggi")
    }

    internal val useCategoryColorText: @Composable (RowScope.() -> Unit) = @Composable {
        Text("Usa colore categoria")
    }

    internal val proposeInCartText: @Composable (() -> Unit) = @Composable {
        Text("Proponi nel carrello")
    }

    internal val fiscalPrinterHint: @Composable (() -> Unit) = @Composable {
        Hint("Numeri uguali a quelli programmati sulla stampante fiscale")
    }

    // Row content for a VAT rate: bold fixed-width label followed by the description
    internal val vatRateRow: @Composable (RowScope.(VatRate) -> Unit) = @Composable { v ->
        Text(v.label, modifier = Modifier.width(72.dp), fontWeight = FontWeight.Bold)
        // weight is only available through the RowScope receiver, so the description takes the
        // width left after the label; in a 300dp row it gets 228dp.
        Text(v.description, modifier = Modifier.weight(1f))
    }
}
