/*
 * Turns receipts and invoices, with their lines and payments, into JSON objects, and parses them
 * back into model objects. The receipt payload is computed as well as copied: lines are sorted by
 * position, passed through subtotal allocation and a VAT breakdown, and written with their
 * allocated amounts and a VAT table. envelope wraps any payload with id, updatedAt and deleted.
 * The two parsers expect that shape. They take those three values from the envelope and the rest
 * from its data object, and mark the result as not dirty. Subtotal lines are flagged by the
 * "__SUBTOTAL__" category in the model and by kind "subtotal" in JSON, and each direction maps one
 * form to the other.
 */
package it.cytelin.pos.data

import it.cytelin.pos.core.CalcLine
import it.cytelin.pos.core.allocateSubtotals
import it.cytelin.pos.core.vatBreakdown

import org.json.JSONArray
import org.json.JSONObject

/**
 * Serializzazione JSON di scontrini e fatture (con righe e pagamenti) e parser inverso.
 */
object DocPayload {

    /**
     * org.json drops a key when it is put with a null value, so null is mapped to JSONObject.NULL
     * to keep the key in the output with an explicit JSON null.
     */
    private fun nullable(value: Any?): Any = value ?: JSONObject.NULL

    /**
     * A line counts as a subtotal only when its categoryId equals the "__SUBTOTAL__" marker. The
     * receipt payload and the VAT table both use this same test.
     */
    fun calc(l: ReceiptLine) = CalcLine(l.qty, l.unitCents, l.discountCents, l.vatRate, l.isReturn,
        l.categoryId == SUBTOTAL_ID)

    fun receipt(r: Receipt, lines: List<ReceiptLine>, payments: List<Payment>): JSONObject {
        // shares[i] below is read by the same index as sorted and calc, so all three lists must
        // keep this position order.
        val sorted = lines.sortedBy { it.position }
        val calc = sorted.map { calc(it) }
        val shares = allocateSubtotals(calc)
        // con righe di subtotale lo sconto di testata non si applica di nuovo al prospetto IVA
        val headerDiscount = if (sorted.any { it.categoryId == SUBTOTAL_ID }) 0L else r.discountCents

        val linesArr = JSONArray()
        sorted.forEachIndexed { i, l ->
            val isSub = l.categoryId == SUBTOTAL_ID
            // Subtotal lines are written with kind "subtotal" and a null categoryId. parseReceipt
            // rebuilds the marker from kind, so kind and categoryId must stay consistent.
            linesArr.put(JSONObject()
                .put("position", l.position)
                .put("kind", if (isSub) "subtotal" else "item")
                .put("productId", nullable(l.productId))
                .put("categoryId", if (isSub) JSONObject.NULL else l.categoryId)
                .put("categoryName", l.categoryName)
                .put("fiscalDeptNumber", l.fiscalDeptNumber)
                .put("fiscalDeptName", l.fiscalDeptName)
                .put("description", l.description)
                .put("qty", l.qty)
                .put("unitCents", l.unitCents)
                .put("discountCents", l.discountCents)
                .put("totalCents", l.totalCents)
                .put("finalCents", shares[i])   // importo dopo il ripartimento dei subtotali
                .put("vatRate", l.vatRate)
                .put("note", l.note)
                .put("isReturn", l.isReturn))
        }
        // Payments keep the order they were passed in and are not sorted.
        val paymentsArr = JSONArray()
        for (p in payments) paymentsArr.put(JSONObject()
            .put("method", p.method).put("amountCents", p.amountCents).put("ref", p.ref))

        // prospetto IVA (base + imposta)
        val vatArr = JSONArray()
        // Gets the calc lines in position order. The header discount here is 0 whenever any
        // subtotal line exists.
        for (row in vatBreakdown(calc, headerDiscount)) {
            vatArr.put(JSONObject().put("rate", row.rate)
                .put("grossCents", row.gross).put("netCents", row.net).put("vatCents", row.vat))
        }

        // note is written only when it is not blank. parseReceipt reads a missing note as "", so a
        // blank note round-trips to an empty one.
        return JSONObject()
            .put("number", r.number)
            .put("dateTime", r.dateTime)
            .put("docType", r.docType)
            .put("orderType", r.orderType)
            .put("label", r.label)
            .put("totalCents", r.totalCents)
            .put("discountCents", r.discountCents)
            .put("changeCents", r.changeCents)
            .put("voided", r.voided)
            .put("voidedAt", nullable(r.voidedAt))
            .put("fiscalNumber", r.fiscalNumber)
            .put("zNumber", r.zNumber)
            .put("covers", r.covers)
            .put("lines", linesArr)
            .put("payments", paymentsArr)
            .put("vat", vatArr)
            .also { if (r.note.isNotBlank()) it.put("note", r.note) }
    }

    /**
     * Invoice lines are sorted by position but get no subtotal or VAT recalculation, so their
     * stored amounts are written as they are.
     */
    fun invoice(inv: Invoice, lines: List<InvoiceLine>): JSONObject {
        val linesArr = JSONArray()
        for (l in lines.sortedBy { it.position }) linesArr.put(JSONObject()
            .put("position", l.position).put("description", l.description).put("qty", l.qty)
            .put("grossCents", l.grossCents).put("netCents", l.netCents)
            .put("vatRate", l.vatRate).put("nature", l.nature))
        // Nullable ids and dates are written as explicit JSON nulls, and note appears only when it
        // is not blank, matching what parseInvoice reads back.
        return JSONObject()
            .put("type", inv.type)
            .put("year", inv.year).put("series", inv.series).put("seq", inv.seq).put("number", inv.number)
            .put("date", inv.date)
            .put("customerId", nullable(inv.customerId))
            .put("customerName", inv.customerName).put("customerVat", inv.customerVat)
            .put("customerFiscalCode", inv.customerFiscalCode)
            .put("customerAddress", inv.customerAddress).put("customerSdi", inv.customerSdi)
            .put("customerPec", inv.customerPec).put("customerPhone", inv.customerPhone)
            .put("customerEmail", inv.customerEmail)
            .put("netCents", inv.netCents).put("vatCents", inv.vatCents).put("totalCents", inv.totalCents)
            .put("causale", inv.causale)
            .put("receiptId", nullable(inv.receiptId)).put("relatedId", nullable(inv.relatedId))
            .put("relatedNumber", inv.relatedNumber).put("relatedDate", nullable(inv.relatedDate))
            .put("sendSeq", inv.sendSeq).put("fileName", inv.fileName).put("xml", inv.xml)
            .put("sentAt", nullable(inv.sentAt))
            .put("lines", linesArr)
            .also { if (inv.note.isNotBlank()) it.put("note", inv.note) }
    }

    /**
     * The parsers read id, data, updatedAt and deleted from this shape. entity is written but
     * neither parser reads it.
     */
    fun envelope(entity: String, id: String, updatedAt: Long, deleted: Boolean, data: JSONObject): JSONObject =
        JSONObject().put("entity", entity).put("id", id)
            .put("updatedAt", updatedAt).put("deleted", deleted).put("data", data)

    /**
     * org.json isNull is true both for an absent key and for a JSON null, so either case yields
     * "". Any other value goes through optString.
     */
    private fun JSONObject.str(key: String): String = if (isNull(key)) "" else optString(key)
    /**
     * Returns null only for an absent key or a JSON null, so an empty string in the payload stays
     * "" and does not become null.
     */
    private fun JSONObject.strOrNull(key: String): String? = if (has(key) && !isNull(key)) optString(key) else null
    /**
     * Keeps a missing or null timestamp as null instead of letting optLong turn it into 0.
     */
    private fun JSONObject.longOrNull(key: String): Long? = if (has(key) && !isNull(key)) optLong(key) else null

    // ---------- parser (inverso) ----------

    fun parseReceipt(env: JSONObject): Triple<Receipt, List<ReceiptLine>, List<Payment>> {
        // getString and getJSONObject throw if id or data is missing. All other fields fall back
        // to defaults.
        val id = env.getString("id")
        val d = env.getJSONObject("data")
        // updatedAt and deleted come from the envelope, not from data. dirty is false because the
        // record comes from a payload. A blank or missing orderType becomes "COUNTER".
        val r = Receipt(
            id = id,
            number = d.optInt("number"),
            dateTime = d.optLong("dateTime"),
            totalCents = d.optLong("totalCents"),
            discountCents = d.optLong("discountCents"),
            changeCents = d.optLong("changeCents"),
            orderType = d.str("orderType").ifBlank { "COUNTER" },
            label = d.str("label"),
            docType = d.str("docType"),
            voided = d.optBoolean("voided"),
            voidedAt = d.longOrNull("voidedAt"),
            fiscalNumber = d.str("fiscalNumber"),
            zNumber = d.str("zNumber"),
            updatedAt = env.optLong("updatedAt"),
            deleted = env.optBoolean("deleted"),
            dirty = false,
            covers = d.optInt("covers"),
            note = d.str("note"),
        )
        // A missing lines array gives an empty list instead of an error.
        val linesArr = d.optJSONArray("lines") ?: JSONArray()
        val lines = (0 until linesArr.length()).map { i ->
            val l = linesArr.getJSONObject(i)
            // Only kind decides whether a line is a subtotal. The categoryId written for a
            // subtotal is null and is ignored here.
            val isSub = l.str("kind") == "subtotal"
            // position falls back to the array index, so a third entry with no position gets 2.
            // qty defaults to 1.0 and vatRate to 0.0. finalCents and the vat table are not read
            // back.
            ReceiptLine(
                receiptId = id,
                position = l.optInt("position", i),
                productId = l.strOrNull("productId"),
                categoryId = if (isSub) SUBTOTAL_ID else l.str("categoryId"),
                categoryName = l.str("categoryName"),
                fiscalDeptNumber = l.optInt("fiscalDeptNumber"),
                fiscalDeptName = l.str("fiscalDeptName"),
                description = l.str("description"),
                qty = l.optDouble("qty", 1.0),
                unitCents = l.optLong("unitCents"),
                discountCents = l.optLong("discountCents"),
                totalCents = l.optLong("totalCents"),
                vatRate = l.optDouble("vatRate", 0.0),
                note = l.str("note"),
                isReturn = l.optBoolean("isReturn"),
            )
        }
        // A missing payments array gives no payments. method and ref fall back to "" and
        // amountCents to 0.
        val paysArr = d.optJSONArray("payments") ?: JSONArray()
        val payments = (0 until paysArr.length()).map { i ->
            val p = paysArr.getJSONObject(i)
            Payment(receiptId = id, method = p.str("method"),
                amountCents = p.optLong("amountCents"), ref = p.str("ref"))
        }
        return Triple(r, lines, payments)
    }

    /**
     * Mirrors invoice: takes id, updatedAt and deleted from the envelope and all invoice fields
     * from data.
     */
    fun parseInvoice(env: JSONObject): Pair<Invoice, List<InvoiceLine>> {
        val id = env.getString("id")
        val d = env.getJSONObject("data")
        // Nullable ids and dates go through strOrNull and longOrNull, so JSON nulls written by
        // invoice come back as null and not as "" or 0.
        val inv = Invoice(
            id = id,
            type = d.str("type"),
            year = d.optInt("year"),
            series = d.str("series"),
            seq = d.optInt("seq"),
            number = d.str("number"),
            date = d.optLong("date"),
            customerId = d.strOrNull("customerId"),
            customerName = d.str("customerName"),
            customerVat = d.str("customerVat"),
            customerFiscalCode = d.str("customerFiscalCode"),
            customerAddress = d.str("customerAddress"),
            customerSdi = d.str("customerSdi"),
            customerPec = d.str("customerPec"),
            customerPhone = d.str("customerPhone"),
            customerEmail = d.str("customerEmail"),
            netCents = d.optLong("netCents"),
            vatCents = d.optLong("vatCents"),
            totalCents = d.optLong("totalCents"),
            causale = d.str("causale"),
            receiptId = d.strOrNull("receiptId"),
            relatedId = d.strOrNull("relatedId"),
            relatedNumber = d.str("relatedNumber"),
            relatedDate = d.longOrNull("relatedDate"),
            sendSeq = d.optInt("sendSeq"),
            fileName = d.str("fileName"),
            xml = d.str("xml"),
            sentAt = d.longOrNull("sentAt"),
            updatedAt = env.optLong("updatedAt"),
            deleted = env.optBoolean("deleted"),
            dirty = false,
            note = d.str("note"),
        )
        // A missing lines array gives an invoice with no lines.
        val linesArr = d.optJSONArray("lines") ?: JSONArray()
        val lines = (0 until linesArr.length()).map { i ->
            val l = linesArr.getJSONObject(i)
            // As for receipt lines, position falls back to the array index, qty to 1.0 and vatRate
            // to 0.0.
            InvoiceLine(
                invoiceId = id,
                position = l.optInt("position", i),
                description = l.str("description"),
                qty = l.optDouble("qty", 1.0),
                grossCents = l.optLong("grossCents"),
                netCents = l.optLong("netCents"),
                vatRate = l.optDouble("vatRate", 0.0),
                nature = l.str("nature"),
            )
        }
        return inv to lines
    }
}
