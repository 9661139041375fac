/*
 * A numbered, named record linked by vatId; new instances get a fresh id and timestamp and start
 * dirty and not deleted.
 */
package it.cytelin.pos.data

data class FiscalDept(
    val id: String = newId(),
    val number: Int,
    val name: String,
    val vatId: String,
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val version: Long = 0
) {
    // "N - Nome"
    val label: String get() = "$number - $name"
}
