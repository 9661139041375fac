package it.cytelin.pos.core

/** Acquirente = FpParty + SDI/PEC. */
data class FpBuyer(
    val party: FpParty,
    val sdiCode: String = "",
    val pec: String = "",
)
