/*
 * Keystrokes arrive through onChar with their timestamps, and buf, lastAt and slow carry state
 * between calls until onEnter decides and resets it. The companion's same is stateless and
 * compares two codes.
 */
package it.cytelin.pos.core

/**
 * Rivelazione scanner a tastiera (wedge): digita il codice + Invio, molto più veloce
 * di un umano. Pura Kotlin. Finestra a due livelli: una pausa oltre [maxGapMs] marca il codice
 * come lento (rifiutato all'Invio); una pausa oltre 3×[maxGapMs] scarta quanto digitato e fa
 * ripartire un nuovo codice. Solo a [onEnter] si prende una decisione. Rifiutati: rumore
 * (< [minLength]) e digitazioni umane lente.
 */
class BarcodeReader(private val maxGapMs: Long = 100L, private val minLength: Int = 4) {
    private val buf = StringBuilder()
    private var lastAt = 0L
    private var slow = false

    fun onChar(c: Char, atMs: Long) {
        if (buf.isNotEmpty() && atMs - lastAt > maxGapMs) {
            // With maxGapMs 100, a gap of 150 ms marks the code slow, while a gap of 350 ms throws
            // away the partial code.
            if (atMs - lastAt > maxGapMs * 3) buf.clear() else slow = true
        }
        // After a discard this clears any stale slow flag, so the new code is judged on its own
        // timing.
        if (buf.isEmpty()) slow = false      // inizio di un codice pulito: vale al prossimo Invio
        buf.append(c); lastAt = atMs
    }

    /** Invio: il codice, o null (troppo corto / troppo lento → rivelazione fallita). */
    fun onEnter(atMs: Long): String? {
        val code = buf.toString().trim()
        // The Enter key must also arrive within maxGapMs of the last character.
        val ok = !slow && code.length >= minLength && atMs - lastAt <= maxGapMs
        buf.clear(); slow = false
        return if (ok) code else null
    }

    companion object {
        /**
         * Il codice letto è lo stesso di quello registrato? Uguaglianza, poi — solo se entrambi
         * numerici — uguaglianza dei valori (zeri iniziali mancanti).
         */
        fun same(a: String, b: String): Boolean {
            val x = a.trim(); val y = b.trim()
            if (x.isEmpty() || y.isEmpty()) return false
            if (x == y) return true
            // "00123" matches "123", and "000" matches "0" because both trim to an empty string.
            return x.all { it.isDigit() } && y.all { it.isDigit() } &&
                x.trimStart('0') == y.trimStart('0')
        }
    }
}
