/*
 * Soft-deletes a category: its products are deleted first, then the category is flagged for sync.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Category
import it.cytelin.pos.data.now

/** Elimina una categoria e i suoi prodotti (tombstone). */
internal suspend fun PosViewModel.doDeleteCategory(c: Category) {
    if (c.shared) { message = SHARED_MSG; return }
    val t = now()
    dao.deleteProductsOf(c.id, t)
    dao.upsertCategory(c.copy(updatedAt = t, deleted = true, dirty = true))
    // Clears the selection if it pointed at this category.
    if (selectedCategoryId == c.id) selectedCategoryId = null
}
