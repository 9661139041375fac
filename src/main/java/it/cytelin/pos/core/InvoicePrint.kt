/*
 * Printable invoice layout with seller and buyer text lines, items, VAT rows as a label plus two
 * amounts, payments, notes and a drawer-open flag.
 */
package it.cytelin.pos.core

data class InvoicePrint(
    val seller: List<String>, val title: String, val dateLine: String,
    val copyLabel: String, val buyer: List<String>,
    val items: List<TicketItem>, val vat: List<Triple<String, Long, Long>>,
    val total: Long, val payments: List<Pair<String, Long>> = emptyList(),
    val notes: List<String> = emptyList(),
    val openDrawer: Boolean = false)
