/*
 * One device registered in a store, as listed by ActivationResult.StoreFull.
 */
package it.cytelin.pos.cloud

data class CloudDevice(
    val id: String, val name: String, val model: String, val lastSeen: String,
    /** Tipo dispositivo: pos | kiosk. */
    val kind: String = "pos",
)
