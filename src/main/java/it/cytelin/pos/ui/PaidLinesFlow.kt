package it.cytelin.pos.ui

import kotlinx.coroutines.flow.flowOf

// Righe pagate dell'ordine reattive dal DB; senza ordine selezionato emette una lista vuota.
fun PosViewModel.paidLinesFlow(id: String?) =
    if (id == null) flowOf(emptyList()) else dao.paidLinesOfOrder(id)
