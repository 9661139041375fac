/*
 * Counts and changed rooms from applying a batch, keeping the first error.
 */
package it.cytelin.pos.data

data class ApplyResult(
    val applied: Int, val skipped: Int, val failed: Int,
    val changedRooms: Set<String>, val firstError: String? = null,
)
