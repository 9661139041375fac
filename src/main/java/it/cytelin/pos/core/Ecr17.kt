/*
 * Builds and checks the frames of a POS terminal link. Requests are fixed-width ASCII strings made
 * of zero-padded fields. frame() wraps them between STX and ETX and adds an LRC, and LrcMode
 * decides which bytes that LRC covers. control() wraps single command bytes the same way. Replies
 * are decoded by fixed character positions in parseResult() and parseStatus(), and statusName()
 * turns the state character into text.
 */
package it.cytelin.pos.core

object Ecr17 {
    const val ACK: Byte = 0x06   // 0x06h
    const val NAK: Byte = 0x15   // 0x15h
    const val SOH: Byte = 0x01   // 0x01h, apre l'aggiornamento di stato
    const val STX: Byte = 0x02   // 0x02h, apre un pacchetto applicativo
    const val ETX: Byte = 0x03   // 0x03h
    const val EOT: Byte = 0x04   // 0x04h, chiude lo stato

    private const val BASE = 0x7F

    // LRC = BASE, con STX incluso nelle modalità STX e STX_NOEXT, e ETX incluso nelle modalità STX e NOEXT
    fun lrc(payload: ByteArray, mode: LrcMode): Byte {
        val withEtx = mode == LrcMode.STX || mode == LrcMode.NOEXT
        // Example in STX mode with payload "A" (0x41): 0x7F xor 0x02 = 0x7D, xor 0x41 = 0x3C, xor
        // ETX 0x03 = 0x3F; every step stays within 0..0xFF, so toByte() loses nothing.
        var x = if (mode == LrcMode.STX || mode == LrcMode.STX_NOEXT) BASE xor 0x02 else BASE
        // Masking with 0xFF folds bytes above 0x7F in as unsigned values rather than sign-extended
        // negatives.
        for (b in payload) x = x xor (b.toInt() and 0xFF)
        if (withEtx) x = x xor 0x03
        return x.toByte()
    }

    /** Pacchetto [STX] payload [ETX] LRC, nella modalità richiesta. */
    fun frame(payload: String, mode: LrcMode): ByteArray {
        val body = asciiBytes(payload)
        // The LRC covers only the body; whether STX and ETX count in it depends on the mode, not
        // on the bytes actually placed around it.
        return byteArrayOf(STX) + body + byteArrayOf(ETX, lrc(body, mode))
    }

    /** Pacchetto di controllo: comando singolo seguito da ETX e LRC su quel carattere. */
    fun control(c: Byte, mode: LrcMode): ByteArray =
        byteArrayOf(c, ETX, lrc(byteArrayOf(c), mode))

    // ---------- campi fissi (tutti zero-padded a sinistra) ----------
    private fun num(v: Long, len: Int): String {
        val s = v.toString()
        // Rejects negatives and values too wide for the field: num(1250, 8) gives "00001250",
        // while 123456789 with 8 throws IllegalArgumentException.
        require(v >= 0 && s.length <= len) { "valore $v fuori dal campo di $len cifre" }
        return s.padStart(len, '0')
    }

    private fun digits(v: String, len: Int, name: String): String {
        // Blank input becomes "0", so an empty id still yields an all-zero field of full width.
        val s = v.trim().ifEmpty { "0" }
        require(s.all { it.isDigit() } && s.length <= len) { "$name: al massimo $len cifre" }
        return s.padStart(len, '0')
    }

    /** Campi testuali forzati ad ASCII stampabile. */
    private fun ascii(s: String): String =
        s.map { if (it.code in 0x20..0x7E) it else ' ' }.joinToString("")

    // ---------- pacchetti applicativi ----------

    /** Richiesta di pagamento; il testo per lo scontrino occupa 128 caratteri. */
    fun payment(
        terminalId: String,
        cashRegisterId: String,
        amountCents: Long,
        payType: Char = '0',
        receiptText: String = "",
    ): String {
        require(amountCents > 0) { "importo non valido" }
        // Text longer than 128 characters is cut, and shorter text is right-aligned with leading
        // spaces, so the payload always has 8+2+8+4+1+8+128+8 = 167 characters.
        val buffer = ascii(receiptText).take(128).padStart(128, ' ')
        return digits(terminalId, 8, "Terminal ID") +
            "0P" + digits(cashRegisterId, 8, "ID cassa") + "0000" + payType +
            num(amountCents, 8) + buffer + "00000000"
    }

    /** Richiesta esplicita del risultato dell'ultima operazione. */
    fun lastResult(terminalId: String, cashRegisterId: String) =
        digits(terminalId, 8, "Terminal ID") +
            "0G" + digits(cashRegisterId, 8, "ID cassa") + "0000"

    /** "Ping": il POS risponde con il proprio stato. */
    fun status(terminalId: String) = digits(terminalId, 8, "Terminal ID") + "0s"

    /** Storno di un'operazione, identificata dallo STAN. */
    fun reversal(terminalId: String, cashRegisterId: String, stan: String = "000000") =
        digits(terminalId, 8, "Terminal ID") +
            "0S" + digits(cashRegisterId, 8, "ID cassa") + digits(stan, 6, "STAN") + "00"

    // ---------- risposte ----------

    /** Parsing del payload di un pacchetto applicativo; null se non è un esito di POS. */
    fun parseResult(p: String): PosResult? {
        // campo a partire dalla posizione 1-based, troncato se il payload è più corto
        fun String.sliceSafe(pos: Int, len: Int): String {
            val from = pos - 1
            val to = from + len
            // When the payload ends inside the field the remainder is returned, and an empty
            // string when it ends before the field starts.
            return if (length >= to) substring(from, to) else substring(minOf(from, length))
        }

        // Index 9 is position 10 in the 1-based layout used by sliceSafe, and the result code
        // takes positions 11 and 12.
        if (p.length < 12) return null
        val status = p[9]
        if (status != 'E' && status != 'V') return null
        val code = p.sliceSafe(11, 2)
        // p[47] is 1-based position 48, right after the 7-character host time at positions 41..47.
        val cardType = if (47 < p.length) p[47] else ' '
        val base = PosResult(
            status, code,
            acquirer = p.sliceSafe(49, 11).trim(),
            stan = p.sliceSafe(60, 6).trim(),
            onlineId = p.sliceSafe(66, 6).trim(),
            cardType = cardType,
        )
        // "00" selects the card and authorisation fields at positions 13..47; any other code reads
        // positions 13..36 as a 24-character error text.
        return if (code == "00")
            base.copy(
                pan = p.sliceSafe(13, 19),
                readMode = p.sliceSafe(32, 3).trim(),
                authCode = p.sliceSafe(35, 6).trim(),
                hostTime = p.sliceSafe(41, 7),
            )
        else
            base.copy(description = p.sliceSafe(13, 24).trim())
    }

    /** Risposta alla richiesta di stato; null se il payload non lo è. */
    fun parseStatus(p: String): Triple<String, Char, String>? {
        // At least 31 characters are needed because the state character is read at index 30; the
        // first element is indices 20..29 and the last is the trimmed remainder.
        if (p.length < 31 || p[9] != 's') return null
        return Triple(p.substring(20, 30), p[30], p.substring(31).trim())
    }

    /** Descrizione del carattere di stato del terminale. */
    fun statusName(c: Char) = when (c) {
        '0' -> "terminale non configurato"
        '1' -> "configurato, senza parametri (DLL)"
        '2' -> "operativo"
        '3' -> "non allineato (serve DLL)"
        '4' -> "chiavi da rigenerare (serve DLL)"
        '5' -> "DLL richiesta dal gestore in attesa"
        '6' -> "aggiornamento software in attesa"
        else -> "stato $c"
    }
}
