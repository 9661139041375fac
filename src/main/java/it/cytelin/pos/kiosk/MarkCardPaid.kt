/*
 * Marks an order as paid by card by setting the kiosk label to a text built from orderLabel.
 */
package it.cytelin.pos.kiosk

/** Imposta l'etichetta dell'ordine come pagato con carta. */
internal suspend fun KioskViewModel.markCardPaid(orderLabel: String) {
    pos.kioskSetLabel("Ordine $orderLabel PAGATO CARTA")
}
