/*
 * Talks to a card terminal on the ECR17 link for one payment: connects, sends the framed payment
 * request and waits for the terminal's ACK (resending on NAK), then reads progress messages and
 * the result packet, acknowledges the result (NAK on a bad LRC, so the terminal repeats it) and
 * gives back a PosOutcome. Until the request is acknowledged nothing has been charged (NotSent);
 * once it is, a missing result leaves the outcome Unknown.
 */
package it.cytelin.pos.print

import it.cytelin.pos.core.Ecr17
import it.cytelin.pos.core.Ecr17Reader
import it.cytelin.pos.core.LrcMode
import it.cytelin.pos.core.PosPacket
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException

/** Pagamento con carta sul POS (protocollo ECR17 su TCP). */
class PosTerminal(private val cfg: PosConfig) {

    /**
     * Chiede al POS il pagamento di [amountCents]; [onProgress] riceve i messaggi del terminale
     * (es. "INSERIRE CARTA"). Non lancia: gli errori diventano [PosOutcome.NotSent] o
     * [PosOutcome.Unknown].
     */
    suspend fun pay(amountCents: Long, receiptText: String = "", onProgress: (String) -> Unit = {}): PosOutcome =
        withContext(Dispatchers.IO) {
            val request = try {
                Ecr17.frame(Ecr17.payment(cfg.terminalId, cfg.cashRegisterId, amountCents, receiptText = receiptText), cfg.lrcMode)
            } catch (e: IllegalArgumentException) {
                return@withContext PosOutcome.NotSent(e.message ?: "richiesta non valida")
            }
            Socket().use { socket ->
                try {
                    socket.connect(InetSocketAddress(cfg.ip, cfg.port), cfg.connectTimeoutMs)
                } catch (e: Exception) {
                    return@withContext PosOutcome.NotSent("POS non raggiungibile su ${cfg.ip}:${cfg.port}: ${e.message ?: e}")
                }
                Link(socket).run {
                    try {
                        if (!send(request, onProgress)) PosOutcome.NotSent("il POS non ha accettato la richiesta")
                        else result(onProgress)
                    } catch (e: Exception) {
                        // Before the ACK the terminal has taken nothing; after it, the payment may have gone through.
                        if (acked) PosOutcome.Unknown("collegamento col POS interrotto: ${e.message ?: e}")
                        else PosOutcome.NotSent("collegamento col POS interrotto: ${e.message ?: e}")
                    }
                }
            }
        }

    private inner class Link(private val socket: Socket) {
        private val input = socket.getInputStream()
        private val output = socket.getOutputStream()
        private val reader = Ecr17Reader(cfg.lrcMode)
        private val pending = ArrayDeque<PosPacket>()
        private val buf = ByteArray(512)
        var acked = false

        /** Il prossimo pacchetto entro [deadline]; null allo scadere o a collegamento chiuso. */
        private fun next(deadline: Long): PosPacket? {
            while (pending.isEmpty()) {
                val rest = deadline - System.currentTimeMillis()
                if (rest <= 0) return null
                socket.soTimeout = rest.toInt()
                val n = try { input.read(buf) } catch (e: SocketTimeoutException) { return null }
                if (n < 0) return null
                pending.addAll(reader.feed(buf, n))
            }
            return pending.removeFirst()
        }

        private fun write(b: ByteArray) { output.write(b); output.flush() }

        /** Invia la richiesta finché il POS non la conferma: al massimo 3 tentativi dopo un NAK. */
        fun send(request: ByteArray, onProgress: (String) -> Unit): Boolean {
            for (attempt in 1..3) {
                write(request)
                val deadline = System.currentTimeMillis() + cfg.ackTimeoutMs
                var p = next(deadline)
                while (p is PosPacket.Progress) { onProgress(p.text); p = next(deadline) }
                if (p == PosPacket.Ack) { acked = true; return true }
                if (p != PosPacket.Nak) return false
            }
            return false
        }

        /** Attende l'esito, confermando ogni pacchetto applicativo ricevuto. */
        fun result(onProgress: (String) -> Unit): PosOutcome {
            val deadline = System.currentTimeMillis() + cfg.responseTimeoutMs
            while (true) {
                val p = next(deadline)
                    ?: return PosOutcome.Unknown("nessun esito dal POS entro ${cfg.responseTimeoutMs / 1000} secondi")
                if (p is PosPacket.Progress) onProgress(p.text)
                if (p !is PosPacket.App) continue
                // LRC errato: NAK, il terminale ripete il pacchetto.
                write(Ecr17.control(if (p.validLrc) Ecr17.ACK else Ecr17.NAK, cfg.lrcMode))
                if (!p.validLrc) continue
                Ecr17.parseResult(p.payload)?.let { return PosOutcome.Done(it) }
            }
        }
    }

    companion object {
        /**
         * Il POS delle impostazioni (pos_ip, pos_port, pos_tid, pos_ecr_id, pos_lrc, pos_timeout in
         * secondi); null senza indirizzo o porta.
         */
        fun config(setting: (String) -> String): PosConfig? {
            val ip = setting("pos_ip").trim()
            val port = setting("pos_port").trim().toIntOrNull()
            if (ip.isEmpty() || port == null) return null
            val d = PosConfig(ip, port)
            return d.copy(
                terminalId = setting("pos_tid").trim().ifEmpty { d.terminalId },
                cashRegisterId = setting("pos_ecr_id").trim().ifEmpty { d.cashRegisterId },
                lrcMode = LrcMode.entries.firstOrNull { it.name == setting("pos_lrc").trim() } ?: d.lrcMode,
                responseTimeoutMs = setting("pos_timeout").trim().toLongOrNull()?.times(1000) ?: d.responseTimeoutMs,
            )
        }
    }
}
