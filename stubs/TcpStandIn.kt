// Stand-in support: the accept loop shared by the TCP stand-ins in this folder (fiscal printers,
// ticket printer, card terminal). Each listens on 127.0.0.1, on a free port unless one is given.
package stubs

import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import kotlin.concurrent.thread

abstract class TcpStandIn {
    @Volatile private var server: ServerSocket? = null

    val port: Int get() = checkNotNull(server) { "non avviato" }.localPort

    /** Apre la porta ([port] 0 = una libera) e serve ogni collegamento in un thread proprio. */
    fun start(port: Int = 0) {
        val s = ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"))
        server = s
        thread(isDaemon = true, name = javaClass.simpleName) {
            while (!s.isClosed) {
                val c = runCatching { s.accept() }.getOrNull() ?: break
                thread(isDaemon = true) { c.use { runCatching { serve(it) } } }
            }
        }
    }

    fun stop() { server?.close() }

    /** Un collegamento: legge e risponde finché il cliente non chiude. */
    protected abstract fun serve(s: Socket)
}
