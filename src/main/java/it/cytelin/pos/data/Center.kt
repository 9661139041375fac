package it.cytelin.pos.data

// Centro = punto di stampa dello scontrino.
data class Center(
    val id: String = newId(),
    val name: String,
    val ip: String = "",
    val port: Int = 9100,
    val printerId: String? = null,
    val copies: Int = 1,
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val version: Long = 0L,
)
