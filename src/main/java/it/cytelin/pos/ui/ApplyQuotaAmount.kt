/*
 * Validates one quota's amount against what the order total leaves after paid or locked sibling
 * quotas, then saves it locked or posts an error.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.OrderQuota

// Imposta l'importo di una quota non ancora pagata e la blocca. L'importo deve stare tra 0 e il totale
// dell'ordine meno le altre quote pagate o bloccate; se non restano altre quote aperte deve coprire
// esattamente il residuo.
internal suspend fun PosViewModel.applyQuotaAmount(q: OrderQuota, cents: Long) {
    // Paid quotas are left unchanged.
    if (q.paid) return
    val total = lines.value.sumOf { it.total() }
    val others = quotas.value.filter { it.id != q.id }
    val closed = others.filter { it.paid || it.locked }.sumOf { it.amountCents }
    val open = others.count { !it.paid && !it.locked }
    // E.g. total 10000, closed 3000: with no other open quota only 7000 passes, otherwise anything
    // from 0 to 7000.
    val valid = cents >= 0 && cents <= total - closed && (open > 0 || cents == total - closed)
    if (valid) dao.updateQuota(q.copy(amountCents = cents, locked = true))
    else message = "Importo non valido: le quote devono sommare € ${total.toEuro()}"
}
