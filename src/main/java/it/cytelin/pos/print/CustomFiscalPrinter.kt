/*
 * Drives a Custom fiscal printer over TCP by turning each FiscalDevice operation into a sequence
 * of protocol commands. Every public operation goes through execute, then session, then
 * withSession: one mutex shared by all instances serialises the sessions, the blocking work runs
 * on the IO dispatcher, each session opens a fresh socket, and the session's byte log goes to
 * FiscalLog. Within a session, cmd frames a command with a counter from 0 to 99, waits for ACK or
 * NACK in readAck, sends its own ACK, reads any response in readResponse, and retries while the
 * printer reports a busy code. PrinterError marks errors reported by the printer, and execute
 * turns these into an unsuccessful FiscalReply, while communication failures stay failed Results.
 * Companion state keyed by ip:port, the clean-printer set and the VAT tables, lets later sessions
 * skip the open-document check and the VAT read.
 */
package it.cytelin.pos.print

import it.cytelin.pos.core.CustomProto
import it.cytelin.pos.core.FiscalDevice
import it.cytelin.pos.core.FiscalDoc
import it.cytelin.pos.core.FiscalPay
import it.cytelin.pos.core.FiscalReply
import it.cytelin.pos.core.FiscalSubtotal
import it.cytelin.pos.core.Ticket

import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Stampante fiscale Custom collegata in rete (TCP).
 */
class CustomFiscalPrinter(
    private val ip: String,
    private val port: Int = CustomProto.DEFAULT_PORT,
    private val gen: CustomProto.Gen = CustomProto.Gen.G3,
    /** Mappatura pagamenti: descrizione → codice della stampante. */
    private val payCodes: Map<String, String> = CustomProto.defaultPayCodes,
) : FiscalDevice {

    /**
     * ack is the byte cmd acts on, 6 or 21. rest holds bytes already consumed past it: the STX
     * that began a response. err is a code parsed from text that came before the ack.
     */
    private class AckReply(val ack: Byte, val rest: ByteArray?, val err: Int?)

    /**
     * This state is shared by every instance. Two objects with the same ip and port share the
     * clean flag and the VAT table, and the mutex also serialises sessions to different printers.
     * The mutable collections are touched only from code running under lock.
     */
    companion object {
        /** Mutua esclusione tra tutte le sessioni TCP (display incluso). */
        private val lock = Mutex()

        // Codici di «occupato»: il comando si ritenta.
        private val BUSY_CODES = setOf(21, 62, 75, 76, 97, 98)

        /** Stampanti lasciate pulite dall'ultima sessione riuscita: lì si salta il controllo
         *  dei documenti aperti. */
        private val cleanPrinters = mutableSetOf<String>()

        /** Tabella IVA letta dalla stampante, per ip:porta. */
        private val vatTables = mutableMapOf<String, Map<Double, Int>>()
    }

    override val lineWidth: Int = CustomProto.LINE_MAX

    /**
     * Identifies the printer in the companion maps and in the FiscalLog heading.
     */
    private val key: String get() = "$ip:$port"

    /**
     * cnt is the frame counter for this connection. wasClean tells cleanOpenDocument whether it
     * can skip its check; checked tells that cleanOpenDocument ran. started is the base for the
     * relative timestamps in log.
     */
    private class Session(val socket: Socket, val input: InputStream, val output: OutputStream) {
        var cnt = 0
        var wasClean = false
        var checked = false
        val log = StringBuilder()
        val started = System.currentTimeMillis()
    }

    /**
     * The mutex is taken before switching to IO, so two blocking socket sessions never overlap.
     */
    private suspend fun <T> session(block: Session.() -> T): Result<T> = lock.withLock {
        withContext(Dispatchers.IO) { withSession(block) }
    }

    /**
     * The key is removed before connecting and added back only on success, and only when the
     * printer was clean or the session ran cleanOpenDocument: a drawer, display or status session
     * leaves a printer unmarked as it found it. If a receipt ends in a PrinterError, runCatching
     * sees a failure, so the printer stays unmarked and the next session runs the 1016 check.
     */
    private fun <T> withSession(block: Session.() -> T): Result<T> {
        val out = StringBuilder()
        val firstAfterClean = cleanPrinters.remove(key)
        var clean = false

        // use closes the socket even when the block throws. The finally copies the log first, so
        // traffic up to the failure still reaches FiscalLog.
        val result = runCatching {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(ip, port), 5000)
                socket.tcpNoDelay = true
                val session = Session(socket, socket.getInputStream(), socket.getOutputStream())
                session.wasClean = firstAfterClean
                try {
                    return@use session.block()
                } finally {
                    out.append(session.log)
                    clean = session.wasClean || session.checked
                }
            }
        }
        // Solo una sessione riuscita, su una stampante pulita o controllata, la segna come pulita.
        if (result.isSuccess && clean) cleanPrinters += key

        // The failure message, if any, is appended after the traffic log.
        FiscalLog.add("Custom $ip:$port", out.toString() + (result.exceptionOrNull()?.let { "\nERRORE: ${it.message ?: it}" } ?: ""))
        return result
    }

    /** Rende leggibili nel log i byte di controllo del protocollo. */
    private fun printable(b: ByteArray): String {
        // Protocol control bytes get names, printable ASCII passes through, and anything else
        // becomes hex. For example, byte 0x1B is written as <1B>.
        return b.joinToString(separator = "") { v ->
            when (v.toInt()) {
                2 -> "<STX>"; 3 -> "<ETX>"; 6 -> "<ACK>"; 21 -> "<NACK>"
                in 32..126 -> v.toInt().toChar().toString()
                else -> "<%02X>".format(v.toInt() and 0xFF)
            }
        }
    }

    /**
     * Each line starts with the milliseconds since the session opened, padded to five characters.
     */
    private fun note(session: Session, dir: String, b: ByteArray) {
        session.log.append("%5d ".format(System.currentTimeMillis() - session.started))
            .append(dir).append(' ').append(printable(b)).append('\n')
    }

    /**
     * The flush after each write hands the whole frame to the printer at once.
     */
    private fun send(session: Session, b: ByteArray) { session.output.write(b); session.output.flush(); note(session, "->", b) }
    /**
     * Invia un comando e restituisce la risposta senza eco, oppure "" se non ce n'è.
     * Finché la stampante è occupata ritenta, fino a [busyWaitMs]. Con [failOnError]
     * un codice di errore lancia [PrinterError], altrimenti torna nella risposta.
     */
    private fun cmd(session: Session, command: String, timeoutMs: Int = 15000, failOnError: Boolean = true, busyWaitMs: Long = 15000, listenMs: Int = 0): String {
        // The frame is built once, so every retry resends the same counter. The counter advances
        // once per command and wraps from 99 to 0.
        val payload = CustomProto.frame(session.cnt, command)
        session.cnt = (session.cnt + 1) % 100

        val deadline = System.currentTimeMillis() + busyWaitMs
        var attempt = 0
        while (true) {
            // Each attempt sends the frame, waits for the ack, and then always answers with ACK,
            // even after a NACK.
            send(session, payload)

            val reply = readAck(session)
            send(session, byteArrayOf(CustomProto.ACK))

            // Any error code that came with an ACK belongs to the previous command, not to this
            // one.
            if (reply.ack == CustomProto.ACK) {
                // errore riferito al comando precedente
                reply.err?.let {
                    session.log.append("      ERR$it (comando precedente): ${CustomProto.describe(it)}\n")
                    if (failOnError) throw PrinterError(it)
                }

                // Eventuale inizio di risposta già letto insieme all'ACK.
                val afterAck = reply.rest

                val query = CustomProto.isQuery(command)
                // A response is read only for queries, when listenMs is set, when bytes already
                // followed the ack, or when input is pending.
                val awaitReply = query || listenMs != 0 || afterAck != null || session.input.available() > 0

                if (!awaitReply) return ""

                // Queries wait the full timeoutMs. Other commands listen for at least 150 ms: with
                // listenMs 500 they wait 500, and with listenMs 0 and pending input they wait 150.
                val lastRead = if (query) timeoutMs else maxOf(listenMs, 150)
                val resposta = readResponse(session, lastRead, afterAck, required = query,
                    // per «1016» la risposta si chiude dopo 3 byte
                    endAfter = if (command == CustomProto.OPEN_DOC) 3 else 0)
                // An optional read that got nothing returns "" without sending an ACK.
                if (resposta.isEmpty()) return ""
                send(session, byteArrayOf(CustomProto.ACK))

                val payload = CustomProto.payload(resposta)
                val err = CustomProto.errorCode(payload)
                if (err != null) session.log.append("      ERR$err: ${CustomProto.describe(err)}\n")
                if (err != null && failOnError) throw PrinterError(err)
                // On an error the raw payload comes back with its code, so callers using
                // failOnError false can test it with CustomProto.errorCode, as cleanOpenDocument
                // and vatTable do.
                return when { err != null -> payload; else -> CustomProto.stripEcho(command, payload) }
            }

            // This is the NACK path. A non-busy code ends at once, either by throwing or by
            // returning a zero-padded code: 5 gives "ERR05". Busy codes and a bare NACK are
            // retried.
            attempt++
            val err = reply.err
            if (err != null && err !in BUSY_CODES) {
                session.log.append("      ERR$err: ${CustomProto.describe(err)}\n")
                if (failOnError) throw PrinterError(err)
                return "ERR%02d".format(err)
            }
            // error throws IllegalStateException, not PrinterError, so execute keeps it as a
            // failed Result.
            if (System.currentTimeMillis() > deadline) error("la stampante non accetta il comando ${command.take(4)}${reply.err?.let { ": ${CustomProto.describe(it)}" } ?: " (NACK)"}")
            // attempt is incremented before this line, so the first two retries wait 300 ms and
            // later ones wait 600 ms.
            Thread.sleep(if (attempt < 3) 300 else 600)
        }
    }

    /** Attende ACK o NACK; il testo che li precede può contenere un codice di errore. */
    private fun readAck(session: Session): AckReply {
        // Every read shares one 5-second deadline, so a flow of printable text cannot extend the
        // wait.
        val deadline = System.currentTimeMillis() + 5_000
        val leading = StringBuilder()
        while (System.currentTimeMillis() < deadline) {
            // null means timeout or end of stream, and both end the wait.
            val b = readByte(session, deadline) ?: break
            val v = b.toInt()
            val risposta = v == 6 || v == 21
            if (risposta) {
                flushAckBuffer(leading, session)
                note(session, "<-", byteArrayOf(b))
                // The error code is read from the text that came before the ACK or NACK.
                return AckReply(b, null, CustomProto.errorCode(leading.toString()))
            }
            // Uno STX al posto dell'ACK: la risposta è già iniziata.
            if (v == 2 && leading.isEmpty()) {
                // An STX counts as an implicit ACK only when no text preceded it. After text, the
                // STX is dropped like any other non-printable byte.
                note(session, "<-", byteArrayOf(b))
                return AckReply(CustomProto.ACK, byteArrayOf(b), null)
            }
            // Only printable ASCII is kept. Other bytes are neither stored nor logged.
            if (v in 32..126) leading.append(v.toChar())
        }
        // Without an ack, a parsable error code is turned into a NACK, so cmd's busy or error
        // handling applies. Text without a code throws.
        flushAckBuffer(leading, session)
        val err = CustomProto.errorCode(leading.toString())
            ?: error("la stampante non conferma il comando (nessun ACK)")
        return AckReply(CustomProto.NACK, null, err)
    }

    /** Riporta nel log il testo ricevuto prima dell'ACK/NACK. */
    private fun flushAckBuffer(leading: StringBuilder, session: Session) {
        // The leading text is logged as ASCII.
        if (leading.isNotEmpty()) note(session, "<-", leading.toString().toByteArray(Charsets.US_ASCII))
    }

    /**
     * Legge la risposta finché:
     *  - arriva l'ETX dopo uno STX;
     *  - senza STX, sono arrivati [endAfter] byte (se [endAfter] > 0);
     *  - oppure c'è silenzio dopo che sono arrivati byte.
     * Se in [timeoutMs] non arriva nulla e la risposta è dovuta ([required]), è un errore.
     */
    private fun readResponse(session: Session, timeoutMs: Int, iniziale: ByteArray?, required: Boolean, endAfter: Int = 0): ByteArray {
        val buffer = ByteArrayOutputStream()
        val deadline = System.currentTimeMillis() + timeoutMs
        var started = false

        // Bytes handed over by readAck are buffered first. An STX among them switches to STX/ETX
        // framing.
        iniziale?.forEach { b ->
            if (b.toInt() == 2) started = true
            buffer.write(b.toInt())
        }

        while (System.currentTimeMillis() < deadline) {
            // Arrivati byte senza STX, basta una breve pausa per chiudere.
            val tickDeadline =
                if (buffer.size() > 0 && !started) System.currentTimeMillis() + 150
                else deadline
            // After bytes arrive without an STX, 150 ms of silence ends the read. After an STX,
            // the read waits for ETX or the overall deadline.
            val b = readByte(session, minOf(tickDeadline, deadline))
            if (b == null) {
                if (buffer.size() > 0) break       // pausa dopo aver ricevuto qualcosa
                // With an empty buffer, a timeout just loops, and the loop condition stops at the
                // deadline.
                continue
            }
            val v = b.toInt()
            if (v == 2) started = true
            // ACK/NACK prima della risposta: solo nel log.
            if ((v == 6 || v == 21) && buffer.size() == 0) {
                note(session, "<-", byteArrayOf(b))
                continue
            }
            buffer.write(v)

            if (started && v == 3) break
            // endAfter counts only before an STX. For 1016, three bytes without an STX end the
            // read at the third byte.
            if (!started && endAfter > 0 && buffer.size() >= endAfter) break
        }

        if (buffer.size() > 0) note(session, "<-", buffer.toByteArray())
        // The seconds are computed by integer division, so 15000 ms reads as 15.
        if (buffer.size() == 0 && required) error("nessuna risposta dalla stampante dopo ${timeoutMs / 1000} secondi")
        return buffer.toByteArray()
    }

    /**
     * Legge un byte entro la scadenza; null se scade o se la connessione è chiusa.
     */
    private fun readByte(session: Session, deadline: Long): Byte? {
        // soTimeout is set to the remaining time before each read, so a blocking read cannot
        // outlast the deadline. A rest of zero or less returns early, because a timeout of 0 would
        // mean an unlimited wait.
        val rest = (deadline - System.currentTimeMillis()).toInt()
        if (rest <= 0) return null
        return try {
            session.socket.soTimeout = rest
            val b = session.input.read()
            // A return of -1 means the peer closed the stream.
            if (b < 0) null else b.toByte()
        } catch (e: SocketTimeoutException) {
            null
        }
    }

    /**
     * Runs at the start of receipt, void, X, Z and non-fiscal operations. The drawer, display and
     * status calls skip it.
     */
    private fun cleanOpenDocument(session: Session) {
        session.checked = true
        // stampante lasciata pulita dall'ultima sessione: niente da controllare
        if (session.wasClean) return

        // Lo stato (1016) dice se c'è un documento fiscale o non fiscale aperto: il fiscale si
        // annulla (330180… e 3013), il non fiscale si chiude con 4004.
        val risposta = cmd(session, CustomProto.OPEN_DOC, failOnError = false)
        // If the status query itself returned an error, nothing is cancelled.
        if (CustomProto.errorCode(risposta) != null) return
        // openDocument gives two flags, fiscal and non-fiscal, and both cases are handled
        // independently.
        val (fiscale, nonFiscale) = CustomProto.openDocument(risposta)
        if (fiscale) {
            cmd(session, CustomProto.CANCEL_RECEIPT, failOnError = false)
            cmd(session, CustomProto.CUT, failOnError = false)
        }
        if (nonFiscale) {
            cmd(session, CustomProto.NON_FISCAL_END, failOnError = false)
        }
    }

    /** Progressivo scontrino + Z attuali, letti sulla stampante. */
    private fun lastDocument(session: Session): Pair<String, String> {
        // G3 printers are asked with 1017 and other generations with 1003. Any failure leaves an
        // empty string, never an exception.
        val scontrino = runCatching {
            CustomProto.lastReceiptNumber(cmd(session, if (gen == CustomProto.Gen.G3) CustomProto.LAST_RECEIPT_G3 else CustomProto.TOTALS, failOnError = false, busyWaitMs = 30_000), gen)
        }.getOrNull()
        val z = runCatching {
            // l'ultima Z chiusa + 1
            CustomProto.lastZ(cmd(session, CustomProto.LAST_Z, failOnError = false, busyWaitMs = 30_000))?.plus(1)?.toString()
        }.getOrNull()
        return (scontrino ?: "") to (z ?: "")
    }

    /** Errore del FISCALE = esito del comando, non guasto di comunicazione. */
    private class PrinterError(val code: Int) : Exception(CustomProto.describe(code))

    /**
     * A PrinterError becomes a successful Result holding a negative reply. Any other throwable
     * stays a failure.
     */
    private fun failed(e: Throwable): Result<FiscalReply> {
        if (e is PrinterError) return Result.success(FiscalReply(false, e.message ?: "errore della stampante"))
        return Result.failure(e)
    }

    /**
     * On success the original Result is returned unchanged.
     */
    private suspend fun execute(block: Session.() -> FiscalReply): Result<FiscalReply> {
        val result = session(block)
        return result.exceptionOrNull()?.let { failed(it) } ?: result
    }

    /**
     * Order matters here: the leftover document is cleared first, the VAT table is read before any
     * sale command, and the receipt is closed with 3011 before 3013 and the final reads.
     */
    override suspend fun receipt(doc: FiscalDoc): Result<FiscalReply> = execute {
        cleanOpenDocument(this)
        // La tabella IVA si legge solo se un subtotale ha uno sconto o una maggiorazione.
        val aliquoteRiga: Map<Double, Int> =
            if (doc.items.any { it is FiscalSubtotal && it.adjustmentCents != 0L }) vatTable(this)
            else emptyMap()
        // The rate lookup gives null when the VAT table is empty. The payment code comes from the
        // description and, failing that, from the type.
        val commands = CustomProto.receiptCommands(
            doc, { aliquoteRiga[it] },
            { payCodes[it.description] ?: fallbackPay(it) })

        // Only a PrinterError triggers the cancel here. Other exceptions propagate directly, and
        // since the printer is then not marked clean, the next session checks for the open
        // document.
        try {
            commands.forEach { cmd(this, it) }
            cmd(this, CustomProto.CLOSE, listenMs = 500)
        } catch (e: PrinterError) {
            // annulla il documento rimasto aperto
            cmd(this, CustomProto.CANCEL_RECEIPT, failOnError = false)
            cmd(this, CustomProto.CUT, failOnError = false)
            throw e
        }

        // esito ignorato
        runCatching { cmd(this, CustomProto.CUT, failOnError = false, busyWaitMs = 30_000) }
        // The counters are read after 3013, so they reflect the receipt just issued.
        val (docn, z) = lastDocument(this)
        FiscalReply(true, receiptNumber = docn, zNumber = z)
    }

    /** Legge la tabella delle aliquote IVA (aliquota → indice), una volta per stampante.
     *  Se non si legge nulla, la mappa resta vuota. */
    private fun vatTable(session: Session): Map<Double, Int> {
        // An empty map is cached as well, so after a failed read the table is not asked again for
        // this key.
        vatTables[key]?.let { return it }
        val mappa = LinkedHashMap<Double, Int>()
        // Indexes run from 1 to 11. A query that throws stops the scan, and an error reply skips
        // that index. When a rate repeats, the first index is kept: 22.0 at indexes 1 and 4 maps
        // to 1.
        for (percettore in 1 until 12) {
            val risultato = runCatching {
                cmd(session, CustomProto.vatRateQuery(percettore), timeoutMs = 3000, failOnError = false)
            }.getOrNull() ?: break
            if (CustomProto.errorCode(risultato) != null) continue
            val aliquota = CustomProto.vatRateOf(risultato)
            if (aliquota != null) {
                if (aliquota !in mappa) mappa[aliquota] = percettore
            }
        }
        session.log.append("      aliquote IVA: ${mappa.entries.joinToString { "${it.value}=${it.key}%" }}\n")
        vatTables[key] = mappa
        if (mappa.isEmpty()) session.log.append("      aliquote IVA non lette: sconto ripartito sulle righe\n")
        return mappa
    }

    /** Codice di pagamento in base al tipo, quando la descrizione non è mappata. */
    private fun fallbackPay(p: FiscalPay): String = when (p.type) {
        0 -> "01"; 1 -> "02"; 2 -> "03"
        3 -> "05"
        5 -> "07"
        else -> "09"
    }

    override suspend fun voidReceipt(z: Int, number: Int, dateDdMmYyyy: String, serial: String): Result<FiscalReply> =
        execute {
            cleanOpenDocument(this)
            // data come ggmmaa
            val data = dateDdMmYyyy.take(4) + dateDdMmYyyy.takeLast(2)
            // Both voidDocument commands carry the same reference data and differ only in the
            // character argument. '8' is sent before '1'.
            cmd(this, CustomProto.voidDocument(z, number, data, '8', serial))
            cmd(this, CustomProto.voidDocument(z, number, data, '1', serial), listenMs = 500)
            cmd(this, CustomProto.CLOSE, listenMs = 500)
            // esito ignorato
            runCatching { cmd(this, CustomProto.CUT, failOnError = false, busyWaitMs = 30_000) }
            val (docn, zNow) = lastDocument(this)
            // An unreadable receipt number is shown as "?".
            FiscalReply(true, receiptNumber = docn.ifEmpty { "?" }, zNumber = zNow)
        }

    override suspend fun xReport(): Result<FiscalReply> = execute {
        cleanOpenDocument(this)
        cmd(this, CustomProto.X_REPORT, listenMs = 500)
        FiscalReply(true)
    }

    override suspend fun zReport(): Result<FiscalReply> = execute {
        cleanOpenDocument(this)
        // This is the only command here that closes the fiscal day.
        cmd(this, CustomProto.Z_REPORT, listenMs = 500)
        // numero dell'ultima Z, se leggibile
        val z = runCatching {
            // A Z report can keep the printer busy, so this read allows 120 seconds. Unlike
            // lastDocument, it reports the last closed Z without adding one.
            CustomProto.lastZ(cmd(this, CustomProto.LAST_Z, failOnError = false, busyWaitMs = 120_000))
        }.getOrNull()
        FiscalReply(true, zNumber = z?.toString() ?: "")
    }

    override suspend fun nonFiscal(t: Ticket): Result<FiscalReply> = execute {
        cleanOpenDocument(this)
        // Each command throws on error, so a failure stops the remaining lines.
        CustomProto.nonFiscalCommands(t).forEach { cmd(this, it) }
        FiscalReply(true)
    }

    override suspend fun openDrawer(): Result<FiscalReply> = execute {
        // No open-document check is run before opening the drawer.
        cmd(this, CustomProto.DRAWER)
        FiscalReply(true)
    }

    /**
     * Scrive sul display; se un'altra sessione è in corso non scrive e risponde subito con esito positivo.
     */
    override suspend fun display(line1: String, line2: String): Result<FiscalReply> {
        // Any held lock, even for another printer, skips the write and reports success, so display
        // updates never queue behind other work.
        if (lock.isLocked) return Result.success(FiscalReply(true))
        return displayNow(line1, line2)
    }

    /** Scrive sul display. */
    private suspend fun displayNow(line1: String, line2: String): Result<FiscalReply> = execute {
        // A short busy wait keeps display updates from holding the lock for long.
        cmd(this, CustomProto.display(line1, line2), busyWaitMs = 1000)
        FiscalReply(true)
    }

    override suspend fun status(): Result<FiscalReply> = execute {
        val st = cmd(this, CustomProto.DATE_TIME)  // data/ora: conferma che la stampante risponde
        // The first ten characters are read as day, month, year, hour and minute. A shorter reply
        // gives "ok".
        val human = if (st.length >= 10)
            "data ${st.substring(0, 2)}/${st.substring(2, 4)}/${st.substring(4, 6)} ore ${st.substring(6, 8)}:${st.substring(8, 10)}"
        else "ok"
        FiscalReply(true, status = human)
    }
}
