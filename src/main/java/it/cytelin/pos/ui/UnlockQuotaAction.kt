/*
 * Clears an order quota's locked flag by saving a copy of it through the DAO.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.OrderQuota

internal class UnlockQuotaAction(
    private val quota: OrderQuota,
    private val model: PosViewModel,
) : AsyncAction<Unit> {
    override suspend fun run() {
        // Le quote già pagate restano bloccate
        if (!quota.paid) model.dao.updateQuota(quota.copy(locked = false))
    }
}
