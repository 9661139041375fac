// Stand-in for an ECR17 card payment terminal (TCP): it checks each STX..ETX+LRC request, answers
// ACK (NAK on a bad LRC), shows a progress message, and answers a payment request with a result
// packet: approved, with a fresh STAN and authorisation code, unless the amount was marked as
// declined. It repeats the result until the cash register ACKs it.
package stubs

import it.cytelin.pos.core.Ecr17
import it.cytelin.pos.core.LrcMode
import java.io.InputStream
import java.net.Socket
import java.util.concurrent.CopyOnWriteArraySet

class EcrTerminal(private val mode: LrcMode = LrcMode.STD) : TcpStandIn() {
    /** Importi (centesimi) che la "banca" rifiuta. */
    val declined: MutableSet<Long> = CopyOnWriteArraySet()
    /** Pagamenti approvati, in centesimi. */
    val approved = mutableListOf<Long>()
    private var stan = 0

    /** Legge un pacchetto STX payload ETX LRC; null a collegamento chiuso. Salta ACK/NAK e i loro ETX+LRC. */
    private fun readPacket(input: InputStream): Pair<String, Boolean>? {
        var b = input.read()
        while (b >= 0 && b != Ecr17.STX.toInt()) b = input.read()
        if (b < 0) return null
        val body = StringBuilder()
        while (true) {
            b = input.read()
            if (b < 0) return null
            if (b == Ecr17.ETX.toInt()) break
            body.append(b.toChar())
        }
        val lrc = input.read()
        if (lrc < 0) return null
        val payload = body.toString()
        return payload to (lrc.toByte() == Ecr17.lrc(payload.toByteArray(Charsets.US_ASCII), mode))
    }

    /** Attende ACK o NAK dalla cassa (gli eventuali ETX+LRC che seguono si scartano). */
    private fun readAck(input: InputStream): Boolean {
        while (true) {
            when (input.read()) {
                -1 -> return false
                Ecr17.ACK.toInt() -> { input.read(); input.read(); return true }
                Ecr17.NAK.toInt() -> { input.read(); input.read(); return false }
            }
        }
    }

    override fun serve(s: Socket) {
        val input = s.getInputStream()
        val out = s.getOutputStream()
        while (true) {
            val (p, ok) = readPacket(input) ?: return
            out.write(Ecr17.control(if (ok) Ecr17.ACK else Ecr17.NAK, mode)); out.flush()
            if (!ok) continue
            val tid = p.take(8)
            // richiesta di pagamento: tid(8) 0P ecr(8) 0000 tipo(1) importo(8) testo(128) 00000000
            if (p.length < 31 || p.substring(8, 10) != "0P") continue
            val cents = p.substring(23, 31).toLong()
            out.write(byteArrayOf(Ecr17.SOH) + "INSERIRE CARTA".toByteArray() + byteArrayOf(Ecr17.EOT)); out.flush()
            val result = synchronized(this) {
                if (cents in declined) tid + "0E01" + "TRANSAZIONE RIFIUTATA".padEnd(24) + " ".repeat(35)
                else {
                    stan++
                    approved += cents
                    val time = java.text.SimpleDateFormat("HHmmss").format(java.util.Date()).padEnd(7)
                    tid + "0E00" + "499999******7890".padStart(19, '0') + "CLI" + "A%05d".format(stan) + time +
                        "2" + "00000012345" + "%06d".format(stan) + "%06d".format(stan * 7 % 1_000_000)
                }
            }
            // il risultato si ripete finché la cassa non lo conferma (al massimo 3 volte)
            for (i in 1..3) {
                out.write(Ecr17.frame(result, mode)); out.flush()
                if (readAck(input)) break
            }
        }
    }
}
