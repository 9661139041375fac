/*
 * Drives an EDIT fiscal register over TCP, writing commands and reading back pause signals, echoed
 * bytes and footer frames. Every public operation goes through run and withSession, which take the
 * shared lock, open a fresh socket, run the command block, read any trailing bytes, wait out a
 * pause and write the whole byte exchange to FiscalLog. Inside a session, send runs drain and
 * waitResume before each write, and both feed incoming bytes to handle. handle tracks the XOFF/XON
 * pause, collects STX..ETX footers and acknowledges them. A register stuck in XOFF yields a
 * negative reply rather than a failure.
 */
package it.cytelin.pos.print

import it.cytelin.pos.core.EditProto
import it.cytelin.pos.core.FiscalDevice
import it.cytelin.pos.core.FiscalDoc
import it.cytelin.pos.core.FiscalPay
import it.cytelin.pos.core.FiscalReply
import it.cytelin.pos.core.Ticket
import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Registratore di cassa fiscale EDIT collegato in LAN su `ip:port`.
 * I comandi seguono il controllo di flusso della cassa (XON/XOFF); ogni operazione
 * apre un collegamento proprio e lo chiude alla fine.
 *
 * @param payCodes mappatura nome incasso → tipo pagamento cassa; default [EditProto.defaultPayCodes]
 * @param txFooter true con “TX Footer” abilitato sulla cassa: il driver cattura il piè di
 *   pagina (STX..ETX) e [receipt] lo espone nel reply. Default false.
 */
class EditFiscalPrinter(
    private val ip: String,
    private val port: Int = EditProto.DEFAULT_PORT,
    private val payCodes: Map<String, Int> = EditProto.defaultPayCodes,
    private val txFooter: Boolean = false
) : FiscalDevice {

    override val lineWidth = EditProto.LINE_MAX

    /** Sessione aperta: socket + rilevatore di XOFF e raccolta log per il resoconto. */
    private class Session(
        val socket: Socket,
        val input: java.io.InputStream,
        val output: java.io.OutputStream
    ) {
        /**
         * Non-null only between STX and ETX; while set, incoming bytes go into it instead of the
         * echo buffer.
         */
        var frame: java.io.ByteArrayOutputStream? = null // piè di pagina in corso
        /**
         * Set by XOFF and cleared by XON; waitResume blocks until it is false again.
         */
        var paused = false
        val log = StringBuilder()
        /**
         * Log timestamps are milliseconds relative to this moment.
         */
        val started = System.currentTimeMillis()
        /**
         * Filled by handle on every closing ETX and read by receipt.
         */
        val footers = mutableListOf<String>() // piè di pagina del documento corrente
    }

    /**
     * Esegue [block] su una connessione nuova, chiusa subito dopo: lascia fare, svuota gli
     * eventi residui (annotando), chiude. Una sola sessione alla volta ([lock]); la
     * comunicazione finisce nel log di servizio, con l'eventuale errore.
     */
    private suspend fun <T> withSession(block: Session.() -> T): Result<T> = lock.withLock {
        // Socket connect and read calls block, so the session runs on the IO dispatcher.
        withContext(Dispatchers.IO) {
            val resoconto = StringBuilder()
            // runCatching makes the log write below happen for both successful and failed
            // sessions.
            val result = runCatching {
                Socket().use { s ->
                    s.connect(InetSocketAddress(ip, port), 5000)
                    // Disables Nagle batching so each short command goes out without delay.
                    s.tcpNoDelay = true
                    val session = Session(s, s.getInputStream(), s.getOutputStream())
                    try {
                        val value = session.block()
                        // Picks up trailing XOFF or footers before closing; waitResume can then
                        // throw Stalled, discarding a value the block already produced.
                        session.drain(300)
                        session.waitResume()
                        value
                    } finally {
                        // In finally so the exchange is logged even when the block throws.
                        resoconto.append(session.log)
                    }
                }
            }
            val errore = result.exceptionOrNull()?.let { "\nERRORE: ${it.message ?: it}" } ?: ""
            FiscalLog.add("EDIT $ip:$port", resoconto.toString() + errore)
            result
        }
    }

    /**
     * Control bytes get names, printable ASCII is kept, anything else becomes hex; for example
     * 0x0D becomes "<0D>".
     */
    private fun ByteArray.printable(): String = joinToString("") { b ->
        when (val v = b.toInt() and 0xFF) {
            0x11 -> "<XON>"
            0x13 -> "<XOFF>"
            0x02 -> "<STX>"
            0x03 -> "<ETX>"
            0x06 -> "<ACK>"
            else -> if (v in 32..126) v.toChar().toString() else "<%02X>".format(v)
        }
    }

    private fun Session.note(dir: String, b: ByteArray) {
        val ms = System.currentTimeMillis() - started
        log.append("%5d %s %s\n".format(ms, dir, b.printable()))
    }

    /** Un byte dal socket entro [ms], null allo scadere. */
    private fun Session.readByte(ms: Long): Int? {
        // A non-positive wait reads nothing, so a caller whose deadline has passed stops looping.
        if (ms <= 0) return null
        return try {
            // A socket timeout of 0 would mean wait forever, hence the minimum of 1 ms.
            socket.soTimeout = ms.toInt().coerceAtLeast(1)
            // End of stream is turned into an exception, which surfaces as a failed Result from
            // withSession.
            input.read().also { if (it < 0) error("la cassa ha chiuso il collegamento") }
        } catch (e: java.net.SocketTimeoutException) {
            null
        }
    }

    /** Un byte, con un piccolo motore a stati: XOFF/XON pausa, STX..ETX = piè di pagina
     *  (annotato e confermato con ACK), qualunque altro byte va in [echo] (l’eco dei comandi). */
    private fun Session.handle(b: Int, echo: java.io.ByteArrayOutputStream) {
        // XOFF and XON are checked first, so they are never stored in a footer. A second STX
        // discards an open frame. An ETX with no open frame falls through to the echo buffer.
        when {
            b == 0x13 -> { paused = true; note("<-", byteArrayOf(b.toByte())) }
            b == 0x11 -> { paused = false; note("<-", byteArrayOf(b.toByte())) }
            b == 0x02 -> { frame = java.io.ByteArrayOutputStream() }
            b == 0x03 && frame != null -> {
                val current = checkNotNull(frame)
                val body = current.toByteArray(); this.frame = null
                note("<-", byteArrayOf(0x02) + body + byteArrayOf(0x03))
                footers.add(String(body, Charsets.ISO_8859_1))
                // Each footer is acknowledged as soon as its ETX arrives.
                output.write(byteArrayOf(EditProto.ACK)); output.flush()
                note("->", byteArrayOf(EditProto.ACK))
            }
            frame != null -> frame!!.write(b)
            else -> echo.write(b)
        }
    }

    /** Legge e gestisce quanto arriva dalla cassa entro [ms]. */
    private fun Session.drain(ms: Long) {
        // Echo bytes are gathered here and logged as one line at the end.
        val buf = java.io.ByteArrayOutputStream()
        val deadline = System.currentTimeMillis() + ms
        while (true) {
            // Finché ci sono byte disponibili li leggo senza attesa; solo a coda vuota si
            // attende fino alla scadenza.
            val wait = if (input.available() > 0) 1L else deadline - System.currentTimeMillis()
            val b = readByte(wait) ?: break
            handle(b, buf)
        }
        if (buf.size() > 0) note("<-", buf.toByteArray())
    }

    /** Se la cassa ha inviato XOFF aspetta l'XON per al massimo [XOFF_MAX_MS], poi [Stalled]. */
    private fun Session.waitResume() {
        if (!paused) return
        val deadline = System.currentTimeMillis() + XOFF_MAX_MS
        val buf = java.io.ByteArrayOutputStream()
        while (paused) {
            val ms = deadline - System.currentTimeMillis()
            if (ms <= 0) {
                if (buf.size() > 0) note("<-", buf.toByteArray())
                // Echo bytes gathered so far are logged before the session is aborted.
                throw Stalled("la cassa ha fermato i comandi da oltre 30 secondi: controllare il display (errore da cancellare, carta finita...). I comandi in attesa li esegue appena si sblocca.")
            }
            // Footers arriving during the pause are handled and acknowledged here as well.
            readByte(ms)?.let { handle(it, buf) }
        }
        if (buf.size() > 0) note("<-", buf.toByteArray())
    }

    private fun Session.send(command: String) {
        // Bytes already waiting, such as an XOFF, are processed so that a pending pause is
        // honoured before writing.
        drain(0) // eventi residui prima di scrivere
        waitResume()
        val bytes = EditProto.bytes(command)
        output.write(bytes); output.flush()
        note("->", bytes)
    }

    /** La cassa è rimasta in XOFF oltre [XOFF_MAX_MS]: riportato come esito negativo,
     *  non come errore. */
    private class Stalled(msg: String) : Exception(msg)

    /**
     * Only Stalled becomes a successful Result carrying a negative reply; connection and I/O
     * errors stay failures.
     */
    private fun failed(e: Throwable): Result<FiscalReply> =
        if (e is Stalled) Result.success(FiscalReply(false, e.message ?: "cassa ferma")) else Result.failure(e)

    private suspend fun run(block: Session.() -> FiscalReply): Result<FiscalReply> {
        val result = withSession(block)
        return result.exceptionOrNull()?.let { failed(it) } ?: result
    }

    /** Tipo pagamento cassa: dalla mappatura per nome, altrimenti dal tipo di incasso. */
    private fun code(p: FiscalPay): Int {
        // A description entry in payCodes wins. Otherwise the type is mapped: 0→1, 1→2, 3→4, and
        // any other type, such as 2, →3.
        payCodes[p.description]?.let { return it }
        return when (p.type) {
            0 -> 1
            1 -> 2
            3 -> 4
            else -> 3
        }
    }

    override suspend fun receipt(doc: FiscalDoc): Result<FiscalReply> = run {
        for (c in EditProto.receiptCommands(doc) { code(it) }) send(c)
        // Col “TX Footer” abilitato il riferimento del documento arriva nel piè di pagina:
        // lo attendo fino a FOOTER_WAIT_MS e lo riporto nel reply.
        var fp = ""; var rt = ""
        // Polls in slices of at most 500 ms until a footer arrives or FOOTER_WAIT_MS elapses;
        // waitResume inside may abort with Stalled.
        if (txFooter) {
            val end = System.currentTimeMillis() + FOOTER_WAIT_MS
            while (footers.isEmpty() && System.currentTimeMillis() < end) {
                drain(minOf(500L, end - System.currentTimeMillis()))
                if (paused) waitResume()
            }
            // The first footer that parseFooter accepts is used: its first part (the Z) becomes
            // zNumber and its second the receipt number.
            val ref = footers.firstNotNullOfOrNull { EditProto.parseFooter(it) }
            fp = ref?.first.orEmpty(); rt = ref?.second.orEmpty()
            // With no footer the receipt still reports success, with empty references.
            if (footers.isEmpty()) log.append("      piè di pagina non ricevuto (controllare \"TX Footer\" sulla cassa)\n")
        }
        FiscalReply(true, receiptNumber = rt, zNumber = fp)
    }

    /**
     * Always a negative reply, without opening a connection.
     */
    override suspend fun voidReceipt(z: Int, number: Int, dateDdMmYyyy: String, serial: String): Result<FiscalReply> =
        Result.success(FiscalReply(false, "con il registratore EDIT l'annullo va fatto dalla tastiera della cassa"))

    /**
     * The register's response is not checked: success means only that the command was written
     * without a stall.
     */
    override suspend fun xReport(): Result<FiscalReply> = run {
        send(EditProto.X_REPORT); FiscalReply(true)
    }

    override suspend fun zReport(): Result<FiscalReply> = run {
        send(EditProto.Z_REPORT); FiscalReply(true)
    }

    override suspend fun departmentReport(): Result<FiscalReply> = run {
        send(EditProto.DEPT_REPORT); FiscalReply(true)
    }

    override suspend fun nonFiscal(t: Ticket): Result<FiscalReply> = run {
        EditProto.nonFiscalCommands(t).forEach { send(it) }; FiscalReply(true)
    }

    override suspend fun openDrawer(): Result<FiscalReply> = run {
        send(EditProto.DRAWER); FiscalReply(true)
    }

    /**
     * Nothing is sent; the call always succeeds.
     */
    override suspend fun display(line1: String, line2: String): Result<FiscalReply> =
        Result.success(FiscalReply(true))

    /**
     * Sends nothing, only reads for 500 ms, so success proves just that the connection opened and
     * no stall occurred.
     */
    override suspend fun status(): Result<FiscalReply> = run {
        drain(500)
        waitResume()
        FiscalReply(true, status = "collegamento aperto; la cassa non risponde ai comandi, controllare la stampa")
    }

    override val hasDepartmentReport = true

    /**
     * Living in the companion, the lock serializes sessions across every instance, even those
     * pointing at different addresses.
     */
    companion object {
        // una sola sessione alla volta verso il registratore
        private val lock = Mutex()
        // attesa massima del piè di pagina col TX Footer
        private const val FOOTER_WAIT_MS = 15_000L

        /** XOFF senza XON da questo tempo: la sessione si ferma con [Stalled] */
        private const val XOFF_MAX_MS = 30_000L
    }
}
