// Stand-in for a Custom fiscal printer on TCP (framed ASCII: STX counter(2) station(1) command
// checksum(2) ETX). Each frame is checked and answered ACK, or NACK on a bad checksum; a refused
// command answers "ERRnn" then NACK. Queries (commands starting with '1') get a framed reply that
// echoes the command. It keeps the open fiscal document (total and payments), the receipt and Z
// counters, the VAT table, the non-fiscal text and the display.
package stubs

import it.cytelin.pos.core.CustomProto
import java.io.InputStream
import java.io.OutputStream
import java.net.Socket
import java.text.SimpleDateFormat
import java.util.Date
import kotlin.math.roundToLong

class CustomPrinter : TcpStandIn() {
    /** Aliquote programmate: indice → percentuale × 100. */
    val vatRates = mapOf(1 to 2200, 2 to 1000, 3 to 400, 4 to 500)
    var lastZ = 0; private set
    var receiptNo = 0; private set
    /** Totali degli scontrini chiusi nel giorno fiscale in corso. */
    val receipts = mutableListOf<Long>()
    val printed = mutableListOf<String>()
    var display = ""; private set
    /** Coperchio aperto: ogni stampa è rifiutata con ERR37. */
    @Volatile var coverOpen = false

    private var fiscalOpen = false
    private var nonFiscalOpen = false
    private var total = 0L
    private var paid = 0L

    private class Refused(val code: Int) : Exception()

    private fun readFrame(input: InputStream): String? {
        var b = input.read()
        // ACK della cassa e byte spuri tra un frame e l'altro
        while (b >= 0 && b != CustomProto.STX.toInt()) b = input.read()
        if (b < 0) return null
        val sb = StringBuilder()
        while (true) {
            b = input.read()
            if (b < 0) return null
            if (b == CustomProto.ETX.toInt()) return sb.toString()
            sb.append(b.toChar())
        }
    }

    override fun serve(s: Socket) {
        val input = s.getInputStream()
        val out: OutputStream = s.getOutputStream()
        while (true) {
            val inner = readFrame(input) ?: return
            if (inner.length < 5 || CustomProto.checksum(inner.dropLast(2)) != inner.takeLast(2)) {
                out.write(byteArrayOf(CustomProto.NACK)); out.flush(); continue
            }
            val cnt = inner.take(2).toInt()
            val command = inner.substring(3, inner.length - 2)
            val reply = try {
                synchronized(this) { execute(command) }
            } catch (e: Refused) {
                out.write("ERR%02d".format(e.code).toByteArray() + CustomProto.NACK); out.flush(); continue
            }
            out.write(byteArrayOf(CustomProto.ACK)); out.flush()
            if (reply != null) { out.write(CustomProto.frame(cnt, command.take(4) + reply)); out.flush() }
        }
    }

    /** Campo di testo con lunghezza a 2 cifre da [at]: (testo, posizione dopo). */
    private fun text(c: String, at: Int): Pair<String, Int> {
        val n = c.substring(at, at + 2).toInt()
        return c.substring(at + 2, at + 2 + n) to at + 2 + n
    }

    private fun requireFiscal() { if (!fiscalOpen) throw Refused(5) }

    private fun print() { if (coverOpen) throw Refused(37) }

    /** Esegue il comando; la risposta (dati dopo l'eco) per le interrogazioni, null per gli altri. */
    private fun execute(c: String): String? {
        val now = SimpleDateFormat("ddMMyyHHmmss").format(Date())
        when {
            c == CustomProto.OPEN_DOC -> return (if (fiscalOpen) "1" else "0") + (if (nonFiscalOpen) "1" else "0") + "0"
            c == CustomProto.LAST_RECEIPT_G3 -> return now.take(10) + "%04d".format(receiptNo)
            c == CustomProto.TOTALS -> return "%056d".format(receipts.sum()) + "%04d".format(receiptNo)
            c == CustomProto.LAST_Z -> return "%04d".format(lastZ) + now.take(6)
            c == CustomProto.DATE_TIME -> return now
            c.startsWith("12130000") -> {
                val rate = vatRates[c.substring(8).toInt()] ?: throw Refused(28)
                return "%04d".format(rate) + "IVA".padEnd(27)
            }
            c.startsWith("3301800") -> { fiscalOpen = false; total = 0; paid = 0 }
            c.startsWith("3301") -> {
                print()
                val type = c[4]
                val qty = c.substring(5, 14).toLong().let { if (it == 0L) 1000L else it }
                val (_, after) = text(c, 17)
                val amount = c.substring(after, after + 9).toLong()
                if (type == '1' && !fiscalOpen) { fiscalOpen = true; total = 0; paid = 0 }
                requireFiscal()
                total += when (type) {
                    '1' -> (amount * qty / 1000.0).roundToLong()
                    '3' -> -amount
                    '2' -> amount
                    else -> throw Refused(3)
                }
            }
            c.startsWith("31019") -> {
                print()
                if (!fiscalOpen) { fiscalOpen = true; total = 0; paid = 0 }
                val (_, after) = text(c, 7)
                total -= c.substring(after, after + 9).toLong()
            }
            c.startsWith("30021") -> requireFiscal()
            c == CustomProto.SUBTOTAL -> requireFiscal()
            c.startsWith("3007") -> {
                requireFiscal()
                val (_, after) = text(c, 8)
                paid += c.substring(after, after + 9).toLong()
            }
            c == CustomProto.CLOSE -> {
                requireFiscal()
                if (total < 0) throw Refused(23)
                if (paid < total) throw Refused(25)
                fiscalOpen = false
                receiptNo++
                receipts += total
            }
            c == CustomProto.CUT -> Unit
            c == CustomProto.X_REPORT -> { if (fiscalOpen) throw Refused(5); print() }
            c == CustomProto.Z_REPORT -> {
                if (fiscalOpen) throw Refused(5)
                print()
                lastZ++; receiptNo = 0; receipts.clear()
            }
            c.startsWith("4001") -> { print(); nonFiscalOpen = true }
            c.startsWith("4003") -> {
                if (!nonFiscalOpen) throw Refused(5)
                printed += c.substring(7, 7 + c.substring(5, 7).toInt())
            }
            c == CustomProto.NON_FISCAL_END -> nonFiscalOpen = false
            c == CustomProto.DRAWER -> Unit
            c.startsWith("7007") -> display = c.substring(4).replace('\u0000', ' ')
            c.startsWith("7101A") -> {
                val z = c.substring(5, 9).toInt()
                val n = c.substring(9, 13).toInt()
                // solo un documento del giorno in corso (la Z non ancora chiusa) già emesso
                if (z != lastZ + 1 || n !in 1..receiptNo) throw Refused(1)
                if (c[19] == '1') { fiscalOpen = true; total = 0; paid = 0 }
            }
            else -> throw Refused(24)
        }
        return null
    }
}
