/*
 * Draws a small bold status tag for an invoice. A sent invoice shows INVIATA with its formatted
 * send date, and any other invoice shows DA INVIARE, each in its own container text colour.
 */
package it.cytelin.pos.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cytelin.pos.data.Invoice
import java.util.Date

internal class InvoiceSentLabel(private val inv: Invoice, private val scheme: ColorScheme) : @Composable () -> Unit {
    @Composable
override fun invoke() {
        Text(
        inv.sentAt?.let { "INVIATA ${dayFmt.format(Date(it))}" } ?: "DA INVIARE",
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
        color = if (inv.sentAt != null) scheme.onSecondaryContainer else scheme.onTertiaryContainer,
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}
