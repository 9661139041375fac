package it.cytelin.pos.cloud

/** Stato della sincronizzazione mostrato all'utente. */
data class SyncView(
    val available: Boolean = true,
    val lastSyncAt: Long = 0L,
    val pending: Int = 0,
    val lastError: String = "",
    val rejected: List<String> = emptyList(),
    val conflicts: Int = 0,
    val running: Boolean = false,
    val pendingDocs: Int = 0,
    val docsAvailable: Boolean = true,
    val firstChoiceNeeded: Boolean = false,
)
