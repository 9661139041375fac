// Stand-in for an EDIT fiscal cash register on TCP (ASCII key commands such as "Pane"2*150H1R,
// =, 300H1T, 1F, with XON/XOFF flow control). It echoes each command it takes, keeps the open
// receipt (total and payments, closed when fully paid), the receipt and Z counters and the
// non-fiscal text. With txFooter it sends the closed receipt's reference "zzzz-nnnn" between STX
// and ETX and waits for the ACK. With paper out it stops the sender (XOFF) until it is refilled.
package stubs

import it.cytelin.pos.core.EditProto
import java.io.OutputStream
import java.net.Socket
import kotlin.math.roundToLong

class EditRegister(private val txFooter: Boolean = false) : TcpStandIn() {
    var lastZ = 0; private set
    var receiptNo = 0; private set
    /** Totali degli scontrini chiusi nel giorno fiscale in corso. */
    val receipts = mutableListOf<Long>()
    val printed = mutableListOf<String>()
    var footerAcks = 0; private set

    private var open = false
    private var total = 0L
    private var paid = 0L
    private var last = 0L
    private var nextReturn = false
    private var nonFiscal = false
    @Volatile private var paperOut = false
    @Volatile private var client: OutputStream? = null

    /** Carta finita: la cassa ferma la trasmissione (XOFF) finché [refill]. */
    fun paperOut() { paperOut = true; client?.let { it.write(byteArrayOf(EditProto.XOFF)); it.flush() } }

    fun refill() { paperOut = false; client?.let { it.write(byteArrayOf(EditProto.XON)); it.flush() } }

    override fun serve(s: Socket) {
        val input = s.getInputStream()
        val out = s.getOutputStream()
        client = out
        if (paperOut) { out.write(byteArrayOf(EditProto.XOFF)); out.flush() }
        var text: String? = null
        val arg = StringBuilder()
        var amount: String? = null
        val cmd = StringBuilder()
        while (true) {
            val b = input.read()
            if (b < 0) return
            val c = b.toChar()
            if (b == EditProto.ACK.toInt()) { footerAcks++; continue }
            cmd.append(c)
            when {
                c == '"' -> {
                    val t = StringBuilder()
                    while (true) { val x = input.read(); if (x < 0) return; if (x == '"'.code) break; t.append(x.toChar()); cmd.append(x.toChar()) }
                    cmd.append('"')
                    text = t.toString()
                }
                c.isDigit() || c == '.' || c == '*' -> arg.append(c)
                c == 'H' -> { amount = arg.toString(); arg.clear() }
                else -> {
                    val footer = synchronized(this) { key(c, text, amount, arg.toString()) }
                    out.write(cmd.toString().toByteArray(Charsets.US_ASCII))
                    footer?.let { out.write(byteArrayOf(EditProto.STX) + it.toByteArray() + byteArrayOf(EditProto.ETX)) }
                    out.flush()
                    text = null; amount = null; arg.clear(); cmd.clear()
                }
            }
        }
    }

    private fun startReceipt() { if (!open) { open = true; total = 0; paid = 0 } }

    /** Un tasto-comando con i suoi argomenti; restituisce il piè di pagina da inviare, se c'è. */
    private fun key(k: Char, text: String?, amount: String?, code: String): String? {
        when (k) {
            'R' -> {
                // [qtà*]importo H reparto R
                val parts = (amount ?: code).split('*')
                val qty = if (parts.size == 2) parts[0].toDouble() else 1.0
                last = (qty * parts.last().toLong()).roundToLong()
                startReceipt()
                total += if (nextReturn) -last else last
                nextReturn = false
            }
            'M' -> when (code) {
                "9" -> nextReturn = true
                "99" -> { open = false; total = 0; paid = 0 }
                "3", "4" -> total -= amount?.toLong() ?: 0
                "7", "8" -> total += amount?.toLong() ?: 0
            }
            '@' -> if (nonFiscal && text != null) printed += text
            'T' -> if (open) {
                paid += amount?.toLong() ?: (total - paid)
                if (paid >= total) {
                    open = false
                    receiptNo++
                    receipts += total
                    if (txFooter) return "%04d-%04d".format(lastZ + 1, receiptNo)
                }
            }
            'F' -> if (code == "1" && !open) { lastZ++; receiptNo = 0; receipts.clear() }
            'j' -> nonFiscal = true
            'J' -> nonFiscal = false
        }
        return null
    }
}
