/*
 * Sends one printer command to an Epson fiscal printer as an HTTP POST and returns the parsed
 * reply. The command is wrapped by EpsonXml.envelope and the reply text is parsed by
 * EpsonXml.parseResponse. send holds a Mutex kept in the companion, so only one exchange runs at a
 * time across every instance. sendNow then moves the blocking I/O onto Dispatchers.IO. Every
 * exchange is recorded in FiscalLog, and every exception ends up as Result.failure.
 */
package it.cytelin.pos.print

import it.cytelin.pos.core.EpsonResponse
import it.cytelin.pos.core.EpsonXml
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.net.HttpURLConnection
import java.net.URL

/**
 * Esegue un {@code printerCommand} verso la stampante fiscale Epson in HTTP.
 *
 * <p>Le chiamate sono serializzate da un unico lock condiviso fra tutte le istanze:
 * un comando parte solo quando il precedente ha ricevuto risposta.
 */
class EpsonFiscalPrinter(private val ip: String, private val port: Int = 80) {

    private fun url(timeoutMs: Int): URL {
        val host = if (port == 80) ip else "$ip:$port"
        // Il parametro `timeout` indica alla stampante quanto può durare il comando.
        return URL("http://$host/cgi-bin/fpmate.cgi?timeout=$timeoutMs")
    }

    /**
     * Invia {@code body} (un {@code <printerCommand>...</printerCommand>}) e attende
     * la risposta. Mai lancia: errori di rete e di protocollo diventano
     * {@code Result.failure}.
     */
    suspend fun send(body: String, timeoutMs: Int = 20_000): Result<EpsonResponse> =
        lock.withLock { sendNow(body, timeoutMs) }

    private suspend fun sendNow(body: String, timeoutMs: Int): Result<EpsonResponse> =
        withContext(Dispatchers.IO) {
            runCatching {
                val conn = url(timeoutMs).openConnection() as HttpURLConnection
                try {
                    try {
                        conn.apply {
                            requestMethod = "POST"
                            doOutput = true
                            // Connecting is capped at 5 s whatever timeoutMs is, while the default
                            // timeoutMs of 20 000 gives a 30 000 ms read timeout.
                            connectTimeout = 5_000
                            // Il timeout di lettura sta sopra a quello del comando richiesto.
                            readTimeout = timeoutMs + 10_000
                            setRequestProperty("Content-Type", "text/xml; charset=utf-8")
                            setRequestProperty("SOAPAction", "\"\"")
                        }
                        conn.outputStream.use { it.write(EpsonXml.envelope(body).toByteArray(Charsets.UTF_8)) }
                        val code = conn.responseCode
                        // errorStream can be null, and then the safe calls plus orEmpty leave text
                        // empty instead of throwing.
                        val stream = if (code >= 400) conn.errorStream else conn.inputStream
                        val text = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                        // The reply is logged before the status check, so a non-200 reply still
                        // keeps its body in the log.
                        FiscalLog.add(body, "HTTP $code\n$text")
                        // check throws IllegalStateException, which the catch below recognises so
                        // it does not log the failure a second time.
                        check(code == 200) { "la stampante ha risposto HTTP $code" }
                        EpsonXml.parseResponse(text)
                    } catch (e: Exception) {
                        // Il codice HTTP non-200 è già loggato col dettaglio della risposta.
                        if (e !is IllegalStateException) FiscalLog.add(body, "ERRORE: ${e.message ?: e}")
                        // Rethrowing lets runCatching turn the error into Result.failure.
                        throw e
                    }
                } finally {
                    // Runs on success and on failure alike.
                    conn.disconnect()
                }
            }
        }

    companion object {
        private val lock = Mutex()
    }
}
