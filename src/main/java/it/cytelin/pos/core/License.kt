/*
 * Turns the lease from the portal and the time of the last contact into the license state shown on
 * the till, and gathers helpers for till codes, ISO times, Ed25519 signatures and base64. evaluate
 * first maps the server status to a level and title, then lets the lease's warnAt and readOnlyAt
 * deadlines raise that level but never lower it. effectiveNow returns the largest of its three
 * clocks, so a now built with it is never earlier than a time already seen.
 */
package it.cytelin.pos.core

import java.io.IOException

object License {
    const val DAY_MS = 86_400_000L

    // Prendiamo il massimo fra l'orologio del dispositivo, l'ultimo istante server del
    // portale e il piu' alto gia' visto localmente.
    fun effectiveNow(deviceNow: Long, lastServerTime: Long, maxSeen: Long): Long =
        maxOf(deviceNow, lastServerTime, maxSeen)

    // Calcola lo stato della licenza da mostrare, a partire dal lease e dall'ultimo controllo.
    fun evaluate(lease: Lease?, now: Long, lastCheckAt: Long): LicenseView {
        if (lease == null) {
            return LicenseView(
                LicenseLevel.NOT_ACTIVATED, "Cassa non attivata",
                listOf("Attivare la cassa in Impostazioni › Licenza con il codice ricevuto."), null
            )
        }
        // Counts whole days since the last check, truncated: 2.5 days gives 2, and a negative gap
        // gives 0. A lastCheckAt of 0 or less gives null.
        val offlineDays = if (lastCheckAt > 0) ((now - lastCheckAt) / DAY_MS).toInt().coerceAtLeast(0) else null
        val msgs = lease.messages.toMutableList()
        // Any status other than ok or warning, including pending and unknown values, starts as
        // READ_ONLY.
        var level = when (lease.status) {
            "ok" -> LicenseLevel.OK
            "warning" -> LicenseLevel.WARNING
            else -> LicenseLevel.READ_ONLY
        }
        val title = when (lease.status) {
            "ok" -> "Licenza attiva"
            "warning" -> "Avviso licenza"
            "revoked" -> "Cassa disattivata: solo consultazione"
            "replaced" -> "Cassa sostituita: solo consultazione"
            "pending" -> "In attesa di approvazione"
            else -> "Solo consultazione"
        }
        // The texts below show 0 days when offlineDays is null.
        val offDays = offlineDays ?: 0
        var out_title = title
        // Se la cassa non ha toccato il portale da troppo tempo alziamo localmente
        // l'avviso o la sola consultazione.
        when {
            // readOnlyAt is tested first, so once it has passed it wins over warnAt and forces
            // READ_ONLY whatever the server status.
            now >= lease.readOnlyAt -> {
                level = LicenseLevel.READ_ONLY
                out_title = "Solo consultazione: nessun collegamento da ${offDays} giorni"
                msgs.add("La cassa non si collega al portale da ${offDays} giorni. Collegarla a internet e premere \"Controlla ora\" in Impostazioni › Licenza.")
            }
            now >= lease.warnAt -> {
                // Only OK is raised to WARNING. A level that is already WARNING or READ_ONLY keeps
                // its level and title, but the message is still added.
                if (level == LicenseLevel.OK) { level = LicenseLevel.WARNING; out_title = "Nessun collegamento da ${offDays} giorni" }
                msgs.add("La cassa non si collega al portale da ${offDays} giorni: collegarla a internet entro il ${formatDay(lease.readOnlyAt)}, altrimenti passera' in sola consultazione.")
            }
        }
        // distinct: niente avvisi ripetuti.
        return LicenseView(level, out_title, msgs.distinct(), offlineDays)
    }

    // Formatta un istante epoch-ms come giorno di calendario.
    fun formatDay(ms: Long): String = formatDayIt(ms)

    // Parsing ISO-8601: toglie le frazioni di secondo e la Z finale.
    fun parseIso(s: String): Long {
        val clean = s.trim().replace(Regex("\\.\\d+"), "").removeSuffix("Z")
        return parseIsoUtc(clean)
    }

    // Il codice cassa e' case-insensitive e funziona senza trattini: tutto in maiuscolo,
    // tenendo solo lettere A-Z e cifre.
    fun normalizeCode(code: String): String =
        code.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }

    // Il codice cassa formattato a blocchi da 4 (XXXX-XXXX-XXXX).
    fun formatCode(code: String): String {
        // Extra characters are cut after 12, and short codes get a short last block:
        // "abcd-efgh-ijkl-m" gives "ABCD-EFGH-IJKL", and six characters give "XXXX-XX".
        val clean = normalizeCode(code).take(12)
        return clean.chunked(4).joinToString("-")
    }

    // Verifica la firma Ed25519 (64 byte) con la chiave pubblica (32 byte); ogni errore
    // vale come firma non valida.
    fun verify(payload: ByteArray, signature: ByteArray, publicKey: ByteArray): Boolean {
        if (signature.size != 64 || publicKey.size != 32) return false
        return runCatching { ed25519Verify(signature, publicKey, payload) }.getOrDefault(false)
    }

    // base64: standard o url-safe, padding opzionale
    @Throws(IOException::class)
    fun base64(text: String): ByteArray {
        val standard = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/"
        // URL-safe characters are mapped to the standard alphabet. Padding is removed only from
        // the end, and all whitespace is dropped.
        val s = text.trim().trimEnd('=').replace('-', '+').replace('_', '/').filter { !it.isWhitespace() }
        val out = ByteBuilder()
        var buffer = 0; var bits = 0
        for (c in s) {
            // Any character outside the alphabet, including '=' left inside the text, throws
            // IllegalArgumentException.
            val v = standard.indexOf(c); if (v < 0) throw IllegalArgumentException("carattere non valido nel base64")
            // Each character adds 6 bits, and a byte is written as soon as 8 are available.
            // Leftover bits are dropped, so "TQ" (12 bits) yields one byte.
            buffer = (buffer shl 6) or v; bits += 6
            if (bits >= 8) { bits -= 8; out.write((buffer shr bits) and 0xFF) }
        }
        return out.toByteArray()
    }
}
