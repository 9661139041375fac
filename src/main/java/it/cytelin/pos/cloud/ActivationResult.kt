/*
 * Outcome of a device activation request: completed, waiting for approval, store full with the
 * devices already registered, or failed, each with a message.
 */
package it.cytelin.pos.cloud

sealed class ActivationResult {
    /** Pairing completato. */
    data class Done(val message: String) : ActivationResult()
    /** La richiesta è in attesa di approvazione. */
    data class Pending(val message: String) : ActivationResult()
    /** Store pieno: elenco dei dispositivi già registrati. */
    data class StoreFull(val message: String, val devices: List<CloudDevice>) : ActivationResult()
    data class Error(val message: String) : ActivationResult()
}
