/*
 * Merges one order into another through a fixed sequence of DAO calls, then reconciles cover
 * counts and notes before the source is reset or deleted.
 */
package it.cytelin.pos.data

import it.cytelin.pos.core.Covers

/**
 * Unisce la comanda `from` nella comanda `to`: sposta le righe, rimuove le quote di `from`
 * e ricollega i suoi scontrini a `to`.
 *
 * I coperti dei due tavoli si sommano fascia per fascia (totale limitato a 999) e le note
 * non vuote si uniscono senza duplicati. Infine `from` viene riaperta e svuotata se è
 * un banco, altrimenti eliminata.
 */
suspend fun Repo.moveOrder(from: Order, to: Order) {
    // Merging an order into itself would end by deleting it, so that case returns at once.
    if (from.id == to.id) return
    dao.moveLines(from.id, to.id)            // tutte le righe → destinazione
    dao.deleteQuotasOf(from.id)              // rimuovi le quote dell'ordine di origine
    dao.relinkReceipts(from.id, to.id)       // scontrini di `from` ricollegati a `to`
    val a = Covers.parseCounts(from.coverCounts, from.covers)
    val b = Covers.parseCounts(to.coverCounts, to.covers)
    // zip pairs bands by position and stops at the shorter list; for example, [2,1] and [3,0] give
    // [5,1] and a total of 6.
    val sum = a.zip(b).map { (x, y) -> x + y }
    val total = sum.sum().coerceAtMost(999)
    val mergedCounts = Covers.formatCounts(sum)
    val merged = listOf(to.receiptNote, from.receiptNote).filter { it.isNotBlank() }.distinct().joinToString(" · ")
    // The merged note is cut to 200 characters, and the target is reopened.
    dao.updateOrder(to.copy(status = "OPEN", covers = total, coverCounts = mergedCounts, receiptNote = merged.take(NOTE_MAX)))
    if (from.type == "COUNTER") dao.updateOrder(from.copy(status = "OPEN", covers = 0, coverCounts = "", receiptNote = ""))
    else dao.deleteOrder(from)
}
