package it.cytelin.pos.print

import it.cytelin.pos.core.PosResult

/** Esito tipizzato della transazione. */
sealed class PosOutcome {
    /** Transazione conclusa con una risposta. */
    data class Done(val result: PosResult) : PosOutcome()

    /** Non inviata. */
    data class NotSent(val reason: String) : PosOutcome()

    /** Esito sconosciuto. */
    data class Unknown(val reason: String) : PosOutcome()
}
