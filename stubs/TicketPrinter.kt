// Stand-in for a network ticket printer (kitchen/receipt, raw TCP on port 9100 in the field): it
// takes whatever bytes a client writes and keeps them, one job per connection, so a run can show
// what would have been printed.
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
}
