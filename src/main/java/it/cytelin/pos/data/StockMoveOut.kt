package it.cytelin.pos.data

/** Movimento di magazzino in USCITA destinato al backend. */
data class StockMoveOut(
    /** Id del singolo movimento. */
    val externalId: String = newId(),
    val productId: String,
    val reason: String,
    val qty: Double,
    val subReason: String = "",
    val note: String = "",
    /** data/ora del movimento. */
    val dateTime: Long = now(),
    /** data/ora dell'ultimo invio (null = mai inviato). */
    val sentAt: Long? = null,
    /** esito dell'ultimo tentativo ("" se nessun errore). */
    val error: String = "",
)
