/*
 * Describes one store: tenant, mode, active flag, device limit and devices.
 */
package it.cytelin.pos.cloud

data class CloudStore(
    val id: String,
    val name: String,
    val tenantName: String,
    val mode: String,
    val active: Boolean,
    val maxDevices: Int,
    val devices: List<CloudDevice>,
)
