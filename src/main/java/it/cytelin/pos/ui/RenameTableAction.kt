/*
 * Renames a dining table, falling back to "Tavolo N" when the trimmed name is blank, marks it
 * dirty with a fresh timestamp, and copies the name onto the table's open order.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.DiningTable
import it.cytelin.pos.data.now

/**
 * Rinomina il tavolo (con un nome vuoto diventa «Tavolo N») e aggiorna il nome
 * anche sull'ordine aperto del tavolo, se c'è.
 */
internal class RenameTableAction(
    private val name: String,
    private val model: PosViewModel,
    private val table: DiningTable,
) {
    suspend fun execute() {
        val nome = name.trim().ifBlank { "Tavolo ${table.number}" }
        val dao = model.dao
        dao.upsertTable(table.copy(name = nome, updatedAt = now(), dirty = true))
        dao.orderOfTable(table.id)?.let { ordine ->
            dao.updateOrder(ordine.copy(label = nome))
        }
    }
}
