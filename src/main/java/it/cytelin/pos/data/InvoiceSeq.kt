package it.cytelin.pos.data

/** Contatore per serie e per anno. */
data class InvoiceSeq(val year: Int, val series: String, val seq: Int)
