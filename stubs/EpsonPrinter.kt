// Stand-in for an Epson fiscal printer's web service (HTTP POST /cgi-bin/fpmate.cgi, a SOAP
// envelope holding one printerFiscalReceipt / printerFiscalReport / printerNonFiscal /
// printerCommand). It reads each command's elements, works out the receipt total against the
// payments, keeps the receipt and Z counters and the issued receipts (for voids), the non-fiscal
// text and the customer display, and answers with <response success code status><addInfo>.
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.math.roundToLong

class EpsonPrinter {
    private var server: HttpServer? = null
    val port: Int get() = checkNotNull(server).address.port

    /** Carta finita: ogni stampa viene rifiutata (EPTR_REC_EMPTY). */
    @Volatile var paperOut = false
    /** Ultima Z chiusa e numero dell'ultimo scontrino del giorno fiscale in corso. */
    var lastZ = 0; private set
    var receiptNo = 0; private set
    /** Scontrini emessi: (Z, numero) → totale in centesimi. */
    val receipts = linkedMapOf<Pair<Int, Int>, Long>()
    val voided = mutableSetOf<Pair<Int, Int>>()
    /** Righe stampate nei documenti non fiscali. */
    val printed = mutableListOf<String>()
    var display = ""; private set

    fun start(port: Int = 0): EpsonPrinter {
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        s.createContext("/cgi-bin/fpmate.cgi") { ex ->
            val (code, body) = if (ex.requestMethod != "POST") 405 to ""
            else 200 to synchronized(this) { answer(ex.requestBody.readBytes().toString(Charsets.UTF_8)) }
            val bytes = body.toByteArray(Charsets.UTF_8)
            ex.responseHeaders.add("Content-Type", "text/xml; charset=utf-8")
            ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            if (bytes.isNotEmpty()) ex.responseBody.use { it.write(bytes) }
            ex.close()
        }
        s.start()
        server = s
        return this
    }

    fun stop() { server?.stop(0) }

    private class El(val name: String, val attrs: Map<String, String>)

    private fun elements(xml: String): List<El> =
        Regex("""<(\w+)((?:\s+\w+="[^"]*")*)\s*/>""").findAll(xml).map { m ->
            El(m.groupValues[1], Regex("""(\w+)="([^"]*)"""").findAll(m.groupValues[2])
                .associate { it.groupValues[1] to unescape(it.groupValues[2]) })
        }.toList()

    private fun unescape(s: String) = s.replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&")

    private fun cents(s: String?) = ((s ?: "0").toDouble() * 100).roundToLong()

    private fun answer(request: String): String {
        val body = Regex("<s:Body>([\\s\\S]*)</s:Body>").find(request)?.groupValues?.get(1)
            ?: return response(false, "SCHEMA_ERROR")
        val root = Regex("<(\\w+)").find(body)?.groupValues?.get(1)
        val els = elements(body)
        val printing = root != "printerCommand" || els.any { it.name == "printRecVoid" }
        if (paperOut && printing) return response(false, "EPTR_REC_EMPTY")
        return when (root) {
            "printerFiscalReceipt" -> if (els.any { it.name == "printRecVoid" }) void(els) else receipt(els)
            "printerFiscalReport" -> when {
                els.any { it.name == "printZReport" } -> { lastZ++; receiptNo = 0; response(true, info = mapOf("zRepNumber" to "$lastZ")) }
                els.any { it.name == "printXReport" } -> response(true, info = mapOf("zRepNumber" to "${lastZ + 1}"))
                else -> response(false, "SCHEMA_ERROR")
            }
            "printerNonFiscal" -> {
                els.filter { it.name == "printNormal" }.forEach { printed += it.attrs["data"].orEmpty() }
                els.filter { it.name == "printBarCode" }.forEach { printed += "[${it.attrs["codeType"]} ${it.attrs["code"]}]" }
                response(true)
            }
            "printerCommand" -> {
                val e = els.firstOrNull() ?: return response(false, "SCHEMA_ERROR")
                when (e.name) {
                    "queryPrinterStatus", "openDrawer", "directIO" -> response(true)
                    "displayText" -> { display = e.attrs["data"].orEmpty(); response(true) }
                    else -> response(false, "SCHEMA_ERROR")
                }
            }
            else -> response(false, "SCHEMA_ERROR")
        }
    }

    private fun receipt(els: List<El>): String {
        var total = 0L
        var paid = 0L
        var last = 0L
        for (e in els) when (e.name) {
            "printRecItem", "printRecRefund" -> {
                last = (e.attrs["quantity"].orEmpty().toDouble() * cents(e.attrs["unitPrice"])).roundToLong()
                total += if (e.name == "printRecRefund") -last else last
            }
            // tipo 0/1 = sconto, 5/6 = maggiorazione
            "printRecItemAdjustment", "printRecSubtotalAdjustment" -> {
                val a = cents(e.attrs["amount"])
                total += if (e.attrs["adjustmentType"] in setOf("0", "1")) -a else a
            }
            "printRecTotal" -> paid += cents(e.attrs["payment"])
        }
        if (els.none { it.name == "endFiscalReceipt" }) return response(false, "SCHEMA_ERROR")
        // pagato meno del totale: lo scontrino non si chiude
        if (paid < total) return response(false, "PRINTER ERROR")
        receiptNo++
        receipts[(lastZ + 1) to receiptNo] = total
        return response(true, info = mapOf(
            "fiscalReceiptNumber" to "$receiptNo", "fiscalReceiptAmount" to "%d,%02d".format(total / 100, total % 100),
            "zRepNumber" to "${lastZ + 1}"))
    }

    private fun void(els: List<El>): String {
        // "VOID zzzz nnnn data matricola" nel messaggio che precede printRecVoid
        val ref = els.firstOrNull { it.name == "printRecMessage" }?.attrs?.get("message").orEmpty().split(' ')
        val z = ref.getOrNull(1)?.toIntOrNull()
        val n = ref.getOrNull(2)?.toIntOrNull()
        if (z == null || n == null) return response(false, "SCHEMA_ERROR")
        val key = z to n
        if (key !in receipts || key in voided) return response(false, "PRINTER ERROR")
        voided += key
        receiptNo++
        return response(true, info = mapOf("fiscalReceiptNumber" to "$receiptNo", "zRepNumber" to "${lastZ + 1}"))
    }

    private fun response(ok: Boolean, code: String = "", info: Map<String, String> = emptyMap()): String {
        // stato: stampante (0 = ok, 2 = carta finita), giornale, cassetto, documento, modo
        val status = (if (paperOut) "2" else "0") + "0000"
        val add = (info + ("printerStatus" to status)).entries.joinToString("") { "<${it.key}>${it.value}</${it.key}>" }
        return """<?xml version="1.0" encoding="utf-8"?><soapenv:Envelope xmlns:soapenv="http://schemas.xmlsoap.org/soap/envelope/"><soapenv:Body>""" +
            """<response success="$ok" code="$code" status="${if (ok) 2 else 0}"><addInfo>$add</addInfo></response></soapenv:Body></soapenv:Envelope>"""
    }
}
