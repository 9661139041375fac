/*
 * Turns the byte stream from the POS into packets incrementally. feed() appends new bytes to a
 * buffer that lasts between calls and consumes complete packets from its head. An SOH or STX
 * packet that is not yet terminated stays buffered for the next call. The tail counter also
 * carries over, so an ETX and LRC after ACK/NAK are discarded even when split across reads.
 */
package it.cytelin.pos.core

/**
 * Parser dei pacchetti in arrivo dal POS: ACK/NAK (eventualmente seguiti da ETX e LRC),
 * aggiornamenti di stato [SOH] data [EOT] e pacchetti applicativi [STX] payload [ETX] LRC.
 */
class Ecr17Reader(private val mode: LrcMode) {

    private val buf = ArrayList<Byte>()

    // dopo ACK/NAK possono seguire ETX e LRC, da scartare: 2 = atteso ETX, 1 = atteso LRC
    private var tail = 0

    fun feed(bytes: ByteArray, n: Int = bytes.size): List<PosPacket> {
        for (i in 0 until n) buf.add(bytes[i])
        val out = ArrayList<PosPacket>()
        loop@ while (buf.isNotEmpty()) {
            val b = buf[0]
            // If the byte after ACK/NAK is not ETX, no trailer follows and that byte is parsed
            // normally; after an ETX, the next byte is dropped whatever it is.
            if (tail == 2) {
                if (b == Ecr17.ETX) {
                    buf.removeAt(0); tail = 1; continue   // ETX dopo ACK/NAK: segue l'LRC
                }
                tail = 0
            }
            if (tail == 1) { buf.removeAt(0); tail = 0; continue }   // LRC dopo ACK/NAK
            if (b == Ecr17.ACK || b == Ecr17.NAK) {
                buf.removeAt(0)
                tail = 2
                out.add(if (b == Ecr17.ACK) PosPacket.Ack else PosPacket.Nak)
                continue
            }
            if (b == Ecr17.SOH) {
                val eot = buf.indexOf(Ecr17.EOT)
                if (eot < 0) break@loop
                val data = asciiString(buf.subList(1, eot).toByteArray()).trim()
                repeat(eot + 1) { buf.removeAt(0) }
                out.add(PosPacket.Progress(data))
                continue
            }
            if (b == Ecr17.STX) {
                val etx = buf.indexOf(Ecr17.ETX)
                // Waits until the LRC byte after the first ETX has also arrived.
                if (etx < 0 || buf.size < etx + 2) break@loop
                val payload = buf.subList(1, etx).toByteArray()
                val lrc = buf[etx + 1]
                repeat(etx + 2) { buf.removeAt(0) }
                // A checksum mismatch still yields the packet, marked ok = false, so the caller
                // decides what to do.
                val ok = lrc == Ecr17.lrc(payload, mode)
                out.add(PosPacket.App(asciiString(payload), ok))
                continue
            }
            buf.removeAt(0)   // byte spazzatura: riallinea il flusso
        }
        return out
    }
}
