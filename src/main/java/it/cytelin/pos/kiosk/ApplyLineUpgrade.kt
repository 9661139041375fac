/*
 * Swaps a cart line's product for its upgrade, refuses sold-out targets and charges the line's
 * unit price plus the upgrade extra.
 */
package it.cytelin.pos.kiosk

import it.cytelin.pos.core.KT
import it.cytelin.pos.data.OrderLine

/** Sostituzione nel carrello con handling sold-out. */
internal suspend fun KioskViewModel.applyLineUpgrade(line: OrderLine) {
    // A line with no product id, or with an id missing from the product list, is left unchanged.
    val current = line.productId ?.let { id -> pos.products.value.firstOrNull { it.id == id } } ?: return
    val target = upgradeOf(current) ?: return
    if (catalog().isSoldOut(target.id)) { notice = t(KT.SOLD_OUT, target.name); return }
    // Price example: a 500-cent unit price plus a 150-cent extra gives 650.
    val ok = pos.kioskReplaceProduct(line, target, line.unitCents + upgradeExtra(current, target))
    // If the replacement returns false, a not-available notice is shown instead.
    if (!ok) notice = t(KT.NOT_AVAILABLE)
}
