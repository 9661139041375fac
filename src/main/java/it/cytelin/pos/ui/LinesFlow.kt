package it.cytelin.pos.ui

import kotlinx.coroutines.flow.flowOf

// Righe dell'ordine reattive dal DB; senza ordine selezionato emette una lista vuota.
fun PosViewModel.linesFlow(id: String?) =
    if (id == null) flowOf(emptyList()) else dao.lines(id)
