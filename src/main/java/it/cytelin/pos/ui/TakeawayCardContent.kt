/*
 * Renders the body of one takeaway order card as a row: a weighted text column, the order total,
 * then a delete button. The total comes from the shared totals map by order id and shows 0 when
 * the id is missing. The button never deletes anything itself; it only writes the order into the
 * caller-owned confirmDelete state.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.Order

/**
 * Implements the Compose content-lambda type for a ColumnScope so an instance can be passed
 * straight as a Card's content.
 */
class TakeawayCardContent(
    private val totals: Map<String, Long>,
    private val order: Order,
    private val confirmDelete: MutableState<Order?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        // Copies the fields into locals so the nested content lambdas capture these values rather
        // than the instance.
        val order = this.order
        val totals = this.totals
        val confirmDelete = this.confirmDelete
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(14.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
            content = {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = {
                        Text(
                            text = (order.customerName.ifBlank { "Senza nome" }),
                            fontWeight = FontWeight.Bold
                        )
                        // Pickup time, phone and address, skipping the blank ones
                        val pickup = if (order.pickupTime.isBlank()) "" else "Ritiro ${order.pickupTime}"
                        val phone = order.customerPhone
                        val addr = order.customerAddress
                        val sub = listOf(pickup, phone, addr).filter { it.isNotBlank() }
                            .joinToString("  ·  ")
                        if (sub.isNotEmpty()) {
                            // Example: pickup "12:30", a blank phone and address "Via Roma 1" join
                            // to "Ritiro 12:30  ·  Via Roma 1"; when all three are blank, sub is
                            // empty and this line is not shown.
                            Text(
                                text = (sub),
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                    }
                )
                val total = totals[order.id] ?: 0L
                Text(
                    text = ("€ ${total.toEuro()}"),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
                // Marks the order as pending deletion so a confirmation can be shown
                IconButton(
                    onClick = (remember(order) {
                        {
                            // remember(order) keeps the same click lambda across recompositions
                            // until the order changes, so the card always writes its own current
                            // order, never null.
                            confirmDelete.value = order
                        }
                    }),
                    content = {
                        Icon(Icons.Filled.Delete, contentDescription = null)
                    },
                    enabled = true
                )
            }
        )
    }
}
