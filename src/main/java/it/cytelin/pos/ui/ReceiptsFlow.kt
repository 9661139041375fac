package it.cytelin.pos.ui

// Scontrini reattivi dal DB nell'intervallo (inizio, fine).
fun PosViewModel.receiptsFlow(range: Pair<Long, Long>) =
    dao.receiptsBetween(range.first, range.second)
