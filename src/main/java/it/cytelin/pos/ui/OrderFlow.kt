package it.cytelin.pos.ui

import kotlinx.coroutines.flow.flowOf

// Ordine reattivo dal DB; senza ordine selezionato emette null.
fun PosViewModel.orderFlow(id: String?) =
    if (id == null) flowOf(null) else dao.order(id)
