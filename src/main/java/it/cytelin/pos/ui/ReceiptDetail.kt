package it.cytelin.pos.ui

import it.cytelin.pos.data.Payment
import it.cytelin.pos.data.Receipt
import it.cytelin.pos.data.ReceiptLine

/** Scontrino completo con le sue righe e i pagamenti. */
data class ReceiptDetail(val receipt: Receipt, val lines: List<ReceiptLine>, val payments: List<Payment>)
