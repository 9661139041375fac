/*
 * Takes payment for the open order. The fiscal document is built from the order's lines with
 * core's Calc and Fiscal* types and sent to the fiscal printer the settings name; without one the
 * receipt goes, after the order is saved, to the cash printer (a network printer, the fiscal
 * printer's non-fiscal mode, or the preview on screen). Kitchen lines not yet sent go first to the
 * network printers of their production centers. The order is then closed through Repo with the
 * printer's receipt and Z numbers, a courtesy ticket follows when asked, and the change is shown.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.CourseSection
import it.cytelin.pos.core.CourtesyData
import it.cytelin.pos.core.CourtesyItem
import it.cytelin.pos.core.FiscalDoc
import it.cytelin.pos.core.FiscalItem
import it.cytelin.pos.core.FiscalPay
import it.cytelin.pos.core.FiscalSubtotal
import it.cytelin.pos.core.ReceiptData
import it.cytelin.pos.core.Ticket
import it.cytelin.pos.core.TicketItem
import it.cytelin.pos.core.Covers
import it.cytelin.pos.core.allocateQuotas
import it.cytelin.pos.core.allocateSubtotals
import it.cytelin.pos.core.buildCourseKitchenTicket
import it.cytelin.pos.core.buildCourtesyTicket
import it.cytelin.pos.core.buildKitchenTicket
import it.cytelin.pos.core.buildReceiptTicket
import it.cytelin.pos.core.courseTitle
import it.cytelin.pos.core.quotaPrintRows
import it.cytelin.pos.core.totals
import it.cytelin.pos.core.vatBreakdown
import it.cytelin.pos.data.DEPT_SALE_ID
import it.cytelin.pos.data.DEPT_SALE_NAME
import it.cytelin.pos.data.K
import it.cytelin.pos.data.Order
import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.OrderType
import it.cytelin.pos.data.Receipt
import it.cytelin.pos.data.ReceiptLine
import it.cytelin.pos.data.isKitchen
import it.cytelin.pos.data.isSubtotal
import it.cytelin.pos.print.PrinterClient
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

private val ticketTime = SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.ITALY)

internal suspend fun PosViewModel.payOrder(
    legs: List<Pair<String, Long>>, change: Long, operator: Int, done: (Boolean, String?) -> Unit,
    extraLines: List<String> = emptyList(), kitchen: Boolean = true,
) {
    val o = order.value ?: return done(false, "Nessun conto aperto")
    val ls = lines.value
    if (ls.isEmpty()) return done(false, "Il conto è vuoto")
    val total = ls.sumOf { it.total() }
    val discount = ls.filter { it.isSubtotal() }.sumOf { it.discountCents }
    val err = charge(o, ls, legs, change, operator, o.label, extraLines, kitchen) { fiscal, z, build ->
        repo.closeOrder(o, total, discount, change, legs, fiscal, z, build)
    }
    if (err != null) return done(false, err)
    afterClose(o, true)
    done(true, null)
}

internal suspend fun PosViewModel.payOrderSeparate(legs: List<Pair<String, Long>>, change: Long, done: (Boolean, String?) -> Unit) {
    val o = order.value ?: return done(false, "Nessun conto aperto")
    val (charged, updated, removed) = splitLines()
    if (charged.isEmpty()) return done(false, "Scegliere le righe del conto separato")
    val total = charged.sumOf { it.total() }
    // The order closes when every line is charged whole.
    val closing = removed.size == lines.value.size
    val err = charge(o, charged, legs, change, 1, o.label) { fiscal, z, build ->
        repo.paySeparate(o, total, change, legs, fiscal, z, updated, removed, closing, build)
    }
    if (err != null) return done(false, err)
    splitSel = emptyMap(); splitMode = false
    afterClose(o, closing)
    done(true, null)
}

/**
 * Incasso delle quote scelte (o della prima aperta). L'importo si ripartisce sui reparti in
 * proporzione al netto di ciascuno, tolto quanto già incassato dalle quote precedenti.
 */
internal suspend fun PosViewModel.payOrderQuotas(legs: List<Pair<String, Long>>, change: Long, done: (Boolean, String?) -> Unit) {
    val o = order.value ?: return done(false, "Nessun conto aperto")
    val open = quotas.value.filter { !it.paid }
    val chosen = open.filter { it.id in quotaSel }.ifEmpty { open.take(1) }
    if (chosen.isEmpty()) return done(false, "Nessuna quota da incassare")
    val ls = lines.value
    val nets = allocateSubtotals(ls.map { it.calc() })
    val groups = ls.filter { !it.isSubtotal() }.map { it.fiscalDeptId }.distinct()
    val netByGroup = groups.map { g -> ls.indices.filter { ls[it].fiscalDeptId == g && !ls[it].isSubtotal() }.sumOf { nets[it] } }
    val prior = dao.quotaReceiptLines(o.id)
    val depts = groups.map { g -> fiscalDepts.value.firstOrNull { it.id == g } }
    val already = depts.map { d -> prior.filter { it.fiscalDeptNumber == (d?.number ?: 0) }.sumOf { it.totalCents } }
    val rows = quotaPrintRows(allocateQuotas(netByGroup, already, chosen.map { it.amountCents }), groups.indices.toList())
    val qLines = rows.map { r ->
        val d = depts[r.group]
        OrderLine(orderId = o.id, categoryId = DEPT_SALE_ID, fiscalDeptId = groups[r.group], description = d?.name ?: "Quota",
            qty = r.count.toDouble(), unitCents = r.cents, vatRate = d?.let { vatOf(it) }?.rate ?: 0.0)
    }
    val amount = chosen.sumOf { it.amountCents }
    val closing = open.size == chosen.size
    val label = (listOf(o.label) + chosen.map { it.name }).filter { it.isNotBlank() }.joinToString(" · ")
    val err = charge(o, qLines, legs, change, 1, label) { fiscal, z, build ->
        repo.payQuotas(o, chosen, amount, change, legs, label, fiscal, z, closing, build)
    }
    if (err != null) return done(false, err)
    quotaSel = emptySet()
    afterClose(o, closing)
    done(true, null)
}

private suspend fun PosViewModel.afterClose(o: Order, closed: Boolean) {
    selectedLineId = null
    if (closed && o.type != OrderType.COUNTER) orderId.value = repo.counterOrder().id
}

/**
 * Stampa e registra un incasso: comande, documento, salvataggio, cortesia e resto. Ritorna il
 * messaggio d'errore, o null se tutto è andato a buon fine.
 */
private suspend fun PosViewModel.charge(
    o: Order, ls: List<OrderLine>, legs: List<Pair<String, Long>>, change: Long, operator: Int, label: String,
    extraLines: List<String> = emptyList(), kitchen: Boolean = true,
    save: suspend (String, String, (String) -> List<ReceiptLine>) -> Receipt,
): String? {
    val s = settings.value
    val total = ls.sumOf { it.total() }
    if (kitchen) sendKitchen(o, lines.value)
    var fiscalNo = ""
    var zNo = ""
    if (s.fiscalOn) {
        val r = fiscalDevice(s.fiscalModel, s.fiscalIp, s.fiscalPort).receipt(fiscalDocOf(ls, legs, change, operator, extraLines))
        fiscalError(r)?.let { return "Stampante fiscale: $it" }
        fiscalNo = r.getOrNull()?.receiptNumber.orEmpty()
        zNo = r.getOrNull()?.zNumber.orEmpty()
    }
    val receipt = save(fiscalNo, zNo) { id -> receiptLinesOf(ls, id) }
    val stamp = ticketTime.format(Date(receipt.dateTime))
    if (!s.fiscalOn) {
        val calc = ls.map { it.calc() }
        val t = totals(calc)
        val items = ls.mapIndexed { i, l ->
            if (l.isSubtotal()) TicketItem("SUBTOTALE", 1.0, 0, l.total(), subtotalCents = ls.subtotalAt(i))
            else TicketItem(l.description, l.qty, l.unitCents, l.total(), l.note)
        }
        cashOutput { w ->
            buildReceiptTicket(ReceiptData(s.header, "DOCUMENTO NON FISCALE", receipt.number, stamp, label, items,
                t.subtotal, t.orderDiscount, t.total, legs, change, vatBreakdown(calc), extraLines + s[K.RECEIPT_FOOTER].lines(),
                openDrawer = legs.any { it.first == "Contanti" }), w)
        }?.let { message = it }
    }
    if (courtesyNext) {
        courtesyNext = false
        cashOutput { w ->
            buildCourtesyTicket(CourtesyData(s.header, receipt.number, stamp,
                listOf(zNo, fiscalNo).filter { it.isNotBlank() }.joinToString("-"), label,
                ls.filter { !it.isSubtotal() }.map { CourtesyItem(it.description, it.qty, it.isReturn) },
                listOf(s[K.COURTESY_MSG])), w)
        }?.let { message = it }
    }
    val cash = legs.filter { it.first == "Contanti" }.sumOf { it.second }
    if (change > 0) changeDue = PosViewModel.ChangeDue(change, total, cash + change)
    displayTotal("TOTALE", total)
    return null
}

/** Documento fiscale dalle righe del conto: righe articolo e subtotali, pagamenti, piede. */
internal fun PosViewModel.fiscalDocOf(
    ls: List<OrderLine>, legs: List<Pair<String, Long>>, change: Long, operator: Int, extraLines: List<String> = emptyList(),
): FiscalDoc {
    val s = settings.value
    return FiscalDoc(
        ls.map { l ->
            if (l.isSubtotal()) FiscalSubtotal(l.discountCents)
            else FiscalItem(l.description, l.qty, l.unitCents, deptNumber(l.fiscalDeptId), l.discountCents, l.isReturn, l.vatRate)
        },
        legs.map { (m, c) ->
            val (type, index) = s.payCode(m)
            // The change is tendered in cash, so the printer prints it after the cash payment.
            FiscalPay(m, type, index, if (m == "Contanti") c + change else c)
        },
        footer = extraLines + s[K.RECEIPT_FOOTER].lines(),
        operator = operator,
    )
}

private fun PosViewModel.deptNumber(id: String): Int = fiscalDepts.value.firstOrNull { it.id == id }?.number ?: 1

/** Righe dello scontrino dalle righe del conto, con i nomi di categoria e reparto. */
internal fun PosViewModel.receiptLinesOf(ls: List<OrderLine>, receiptId: String): List<ReceiptLine> = ls.mapIndexed { i, l ->
    val dept = fiscalDepts.value.firstOrNull { it.id == l.fiscalDeptId }
    val catName = when (l.categoryId) {
        DEPT_SALE_ID -> DEPT_SALE_NAME
        Covers.CATEGORY_ID -> Covers.CATEGORY_NAME
        else -> categories.value.firstOrNull { it.id == l.categoryId }?.name.orEmpty()
    }
    ReceiptLine(receiptId = receiptId, position = i, productId = l.productId, categoryId = l.categoryId,
        categoryName = catName, fiscalDeptNumber = dept?.number ?: 0, fiscalDeptName = dept?.name.orEmpty(),
        description = l.description, qty = l.qty, unitCents = l.unitCents, discountCents = l.discountCents,
        totalCents = l.total(), vatRate = l.vatRate, note = l.note, isReturn = l.isReturn)
}

/**
 * Stampa sulla stampante di cassa: una stampante di rete, la fiscale in modo non fiscale, o
 * l'anteprima a video ("Solo a video", o nessuna scelta senza fiscale). Ritorna l'errore o null.
 */
internal suspend fun PosViewModel.cashOutput(build: (Int) -> Ticket): String? {
    val s = settings.value
    val cash = s[K.CASH_PRINTER]
    val p = printers.value.firstOrNull { it.id == cash && !it.deleted }
    return when {
        p != null && p.ip.isNotBlank() ->
            PrinterClient.send(p.ip, p.port, build(p.columns).toEscPos()).exceptionOrNull()
                ?.let { "Stampante ${p.name}: ${it.message ?: it}" }
        (cash == "fiscal" || cash.isBlank()) && s.fiscalOn -> {
            val dev = fiscalDevice(s.fiscalModel, s.fiscalIp, s.fiscalPort)
            fiscalError(dev.nonFiscal(build(dev.lineWidth)))?.let { "Stampante fiscale: $it" }
        }
        else -> { preview = build(s.columns).toPlainText(); null }
    }
}

/**
 * Comande: le righe di cucina non ancora inviate vanno al centro di produzione del prodotto (o
 * della sua categoria), sulla stampante del centro; un centro senza indirizzo va in anteprima.
 */
internal suspend fun PosViewModel.sendKitchen(o: Order, ls: List<OrderLine>) {
    val pending = ls.filter { it.isKitchen() && !it.sentToKitchen }
    if (pending.isEmpty()) return
    val s = settings.value
    val prods = products.value.associateBy { it.id }
    val cats = categories.value.associateBy { it.id }
    val stamp = ticketTime.format(Date())
    val covers = if (o.covers > 0) listOf(o.label to o.covers) else emptyList()
    for ((centerId, group) in pending.groupBy { l -> l.productId?.let { prods[it]?.centerId } ?: cats[l.categoryId]?.centerId }) {
        val c = centers.value.firstOrNull { it.id == centerId && !it.deleted } ?: continue
        val p = printers.value.firstOrNull { it.id == c.printerId && !it.deleted }
        val ip = p?.ip ?: c.ip
        val port = p?.port ?: c.port
        val width = p?.columns ?: s.columns
        val items = group.map { TicketItem(it.description, it.qty, it.unitCents, it.total(), it.note) }
        val t = if (s.coursesOn) {
            buildCourseKitchenTicket(c.name, o.label, stamp, group.groupBy { it.course }.toSortedMap().map { (n, g) ->
                CourseSection(courseTitle(n), if (n <= o.calledCourse) "AVANTI" else "ATTESA",
                    g.map { TicketItem(it.description, it.qty, it.unitCents, it.total(), it.note) })
            }, width, covers)
        } else buildKitchenTicket(c.name, o.label, stamp, items, width, covers)
        if (ip.isBlank()) {
            preview = t.toPlainText()
        } else {
            repeat(c.copies.coerceAtLeast(1)) {
                PrinterClient.send(ip, port, t.toEscPos()).exceptionOrNull()?.let {
                    message = "Comanda per ${c.name} non stampata: ${it.message ?: it}"
                    return
                }
            }
        }
    }
    dao.markSent(o.id)
}
