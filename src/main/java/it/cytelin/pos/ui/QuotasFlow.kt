package it.cytelin.pos.ui

import kotlinx.coroutines.flow.flowOf

// Quote dell'ordine reattive dal DB; senza ordine selezionato emette una lista vuota.
fun PosViewModel.quotasFlow(id: String?) =
    if (id == null) flowOf(emptyList()) else dao.quotas(id)
