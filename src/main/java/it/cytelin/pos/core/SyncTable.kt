/*
 * Names a synced entity, its device and boolean column sets, portal-only flag.
 */
package it.cytelin.pos.core

data class SyncTable(
    val entity: String,
    val deviceColumns: Set<String> = emptySet(),
    val booleanColumns: Set<String> = emptySet(),
    val portalOnly: Boolean = false,
)
