/*
 * Marks a non-shared product as deleted and pending sync, with a fresh timestamp.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Product
import it.cytelin.pos.data.now

/** Elimina un prodotto dal menu (tombstone). */
internal suspend fun PosViewModel.doDeleteProduct(p: Product) {
    if (p.shared) { message = SHARED_MSG; return }
    dao.upsertProduct(p.copy(updatedAt = now(), deleted = true, dirty = true))
}
