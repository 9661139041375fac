/*
 * Sends raw bytes to a printer over TCP on the IO dispatcher, returning any failure as a Result
 * rather than throwing.
 */
package it.cytelin.pos.print

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Invio di dati grezzi alla stampante via TCP. */
object PrinterClient {
    suspend fun send(ip: String, port: Int, data: ByteArray): Result<Unit> =
        withContext(Dispatchers.IO) {
            // A connect timeout after 4000 ms or a write error becomes Result.failure, and use
            // closes the socket either way.
            runCatching {
                Socket().use { s ->
                    s.connect(InetSocketAddress(ip, port), 4000)
                    s.soTimeout = 4000
                    val out = s.getOutputStream()
                    out.write(data)
                    out.flush()
                }
            }
        }
}
