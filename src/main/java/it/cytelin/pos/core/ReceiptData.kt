package it.cytelin.pos.core

/**
 * Dati di uno scontrino: intestazione, righe, totali, pagamenti, IVA e piede.
 */
data class ReceiptData(
    val header: List<String>,
    val title: String,
    val number: Int?,
    val dateTime: String,
    val label: String,
    val items: List<TicketItem>,
    val subtotal: Long,
    val discount: Long,
    val total: Long,
    val payments: List<Pair<String, Long>> = emptyList(),
    val change: Long = 0,
    val vat: List<VatRow> = emptyList(),
    val footer: List<String> = emptyList(),
    val openDrawer: Boolean = false,
)
