// Stand-in for a network ticket printer (kitchen/receipt, raw TCP on port 9100 in the field): it
// takes whatever bytes a client writes and keeps them, one job per connection, so a run can show
// what would have been printed; text() gives a job in plain text.
package stubs

import java.io.ByteArrayOutputStream
import java.net.Socket

class TicketPrinter : TcpStandIn() {
    private val done = mutableListOf<ByteArray>()

    /** I lavori ricevuti, uno per collegamento, nell'ordine di arrivo. */
    val jobs: List<ByteArray> get() = synchronized(done) { done.toList() }

    override fun serve(s: Socket) {
        val job = ByteArrayOutputStream()
        s.getInputStream().copyTo(job)
        synchronized(done) { done += job.toByteArray() }
    }

    companion object {
        /**
         * Un lavoro in chiaro: il testo e gli a capo, senza i comandi ESC/POS che lo impaginano
         * (ESC @; ESC a/E, GS !/h/w/H con un parametro; GS V 66 n; ESC p cassetto); un codice a
         * barre (GS k m … NUL) come [codice].
         */
        fun text(job: ByteArray): String = buildString {
            var i = 0
            while (i < job.size) {
                val b = job[i].toInt() and 0xFF
                val next = job.getOrNull(i + 1)?.toInt()
                i += when {
                    b == 0x1B && next == 0x40 -> 2
                    b == 0x1B && next == 0x70 -> 5
                    b == 0x1D && next == 0x56 -> 4
                    b == 0x1D && next == 0x6B -> {
                        val end = (i + 3 until job.size).firstOrNull { job[it].toInt() == 0 } ?: job.size
                        append('[').append(String(job, i + 3, end - i - 3, Charsets.US_ASCII)).append(']')
                        end + 1 - i
                    }
                    b == 0x1B || b == 0x1D -> 3
                    else -> { append(b.toChar()); 1 }
                }
            }
        }
    }
}
