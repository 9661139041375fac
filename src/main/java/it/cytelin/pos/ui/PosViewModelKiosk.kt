/*
 * The kiosk's order and payment on top of the till's: each customer gets a new takeaway order that
 * becomes the open order, lines go in with the VAT of their department, the label carries the
 * order number, and the payment takes the card on the ECR17 terminal the settings name before the
 * till's receipt path closes the order. A till that is not activated refuses every sale.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.NOTE_MAX
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.OrderType
import it.cytelin.pos.data.Product
import it.cytelin.pos.data.Settings
import it.cytelin.pos.print.PosOutcome
import it.cytelin.pos.print.PosTerminal
import kotlinx.coroutines.flow.first

/** Un asporto nuovo per il cliente, aperto come conto corrente. */
internal suspend fun PosViewModel.doKioskStartOrder() {
    val o = repo.newTakeaway("", "", "", "")
    kioskOrderId = o.id
    orderId.value = o.id
}

/** Un prodotto al prezzo di listino: si somma alla sua riga semplice, se c'è già. */
internal suspend fun PosViewModel.doKioskAdd(p: Product, qty: Int): Boolean {
    if (readOnlyBlocked()) return false
    val unit = p.price(settings.value.priceList)
    val same = lines.value.firstOrNull { it.productId == p.id && it.unitCents == unit && it.note.isEmpty() && it.discountCents == 0L }
    if (same != null) {
        dao.updateLine(same.copy(qty = same.qty + qty))
        return true
    }
    return doKioskAddItems(listOf(PosViewModel.KioskItem(p, unit, "")), qty) != null
}

/** Le righe delle voci, tutte con la stessa quantità; gli id delle righe, o null se rifiutate. */
internal suspend fun PosViewModel.doKioskAddItems(items: List<PosViewModel.KioskItem>, qty: Int): List<String>? {
    if (readOnlyBlocked()) return null
    val id = kioskOrderId ?: return null
    val made = items.map { it ->
        val (dept, rate) = kioskDeptOf(it.product)
        OrderLine(orderId = id, productId = it.product.id, categoryId = it.product.categoryId, fiscalDeptId = dept,
            description = it.product.name, qty = qty.toDouble(), unitCents = it.unitCents,
            discountCents = it.discountCents * qty, vatRate = rate, note = it.note.take(NOTE_MAX))
    }
    made.forEach { dao.insertLine(it) }
    return made.map { it.id }
}

/** Reparto e aliquota IVA di un prodotto: il suo reparto, altrimenti quello della categoria. */
private fun PosViewModel.kioskDeptOf(p: Product): Pair<String, Double> {
    val dept = p.fiscalDeptId ?: categories.value.firstOrNull { it.id == p.categoryId }?.fiscalDeptId.orEmpty()
    val rate = fiscalDepts.value.firstOrNull { it.id == dept }?.let { vatOf(it) }?.rate ?: 0.0
    return dept to rate
}

/** Nuova quantità di una riga; a zero la riga si toglie. */
internal suspend fun PosViewModel.doKioskSetQty(line: OrderLine, qty: Int) {
    if (qty <= 0) { dao.deleteLine(line); return }
    if (qty > line.qty && readOnlyBlocked()) return
    dao.updateLine(line.copy(qty = qty.toDouble()))
}

/** La riga passa al prodotto [target] al prezzo unitario dato, con nota e quantità invariate. */
internal suspend fun PosViewModel.doKioskReplaceProduct(line: OrderLine, target: Product, unitCents: Long): Boolean {
    if (readOnlyBlocked()) return false
    val (dept, rate) = kioskDeptOf(target)
    dao.updateLine(line.copy(productId = target.id, categoryId = target.categoryId, fiscalDeptId = dept,
        description = target.name, unitCents = unitCents, vatRate = rate))
    return true
}

/** L'etichetta dell'ordine del kiosk ("Ordine 27"), che compare su comanda e scontrino. */
internal suspend fun PosViewModel.doKioskSetLabel(label: String) {
    val id = orderId.value ?: return
    val o = dao.order(id).first() ?: return
    dao.updateOrder(o.copy(label = label))
}

/** Lascia l'ordine del cliente senza pagarlo: l'asporto si annulla e si torna al banco. */
internal suspend fun PosViewModel.doKioskAbandon() {
    val id = kioskOrderId ?: return
    kioskOrderId = null
    dao.order(id).first()?.takeIf { it.type == OrderType.TAKEAWAY }?.let { repo.cancelOrder(it) }
    orderId.value = repo.counterOrder().id
}

/**
 * La carta sul POS (se attivo), poi lo scontrino. Con la carta approvata l'ordine non è più del
 * kiosk anche se lo scontrino non esce: resta fra gli asporti per il banco.
 */
internal suspend fun PosViewModel.doPayKiosk(method: String, extraLines: List<String>, kitchen: Boolean, done: (Boolean, String?) -> Unit) {
    val s = settings.value
    val total = lines.value.sumOf { it.total() }
    if (s.posActive) {
        val refused = kioskCard(s, total)
        if (refused != null) { paying = false; done(false, refused); return }
        cardApproved = true
    }
    payOrder(listOf(method to total), 0L, 1, { ok, reason ->
        paying = false
        if (ok || cardApproved) kioskOrderId = null
        done(ok, reason)
    }, extraLines, kitchen)
}

/** Pagamento con carta sul POS delle impostazioni; null se approvato, altrimenti il motivo. */
private suspend fun kioskCard(s: Settings, total: Long): String? {
    val cfg = PosTerminal.config(s::get) ?: return "POS non configurato"
    return when (val r = PosTerminal(cfg).pay(total)) {
        is PosOutcome.Done -> if (r.result.approved) null else r.result.summary
        is PosOutcome.NotSent -> r.reason
        is PosOutcome.Unknown -> r.reason
    }
}
