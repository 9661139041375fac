/*
 * Models what the POS terminal can send: plain Ack and Nak singletons, an application reply that
 * keeps its payload together with the LRC check result, and a progress text to display.
 */
package it.cytelin.pos.core

/**
 * Pacchetto ricevuto dal terminale POS.
 */
sealed class PosPacket {
    object Ack : PosPacket()
    object Nak : PosPacket()
    /** Risposta applicativa con l'esito del controllo LRC. */
    data class App(val payload: String, val validLrc: Boolean) : PosPacket() {
        /** Codice di risposta (carattere in posizione 9 del payload), spazio se assente. */
        val code: Char get() = if (payload.length > 9) payload[9] else ' '
    }
    /** Messaggio di avanzamento con testo da mostrare. */
    data class Progress(val text: String) : PosPacket()
}
