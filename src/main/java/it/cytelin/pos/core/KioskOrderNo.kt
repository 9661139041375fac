/*
 * Computes the kiosk's daily order number and its label, restarting at 1 whenever the stored day
 * differs from today.
 */
package it.cytelin.pos.core

/**
 * Numero d'ordine giornaliero del self-service: al cambio di giorno si
 * riparte da 1.
 */
object KioskOrderNo {
    /**
     * Prossimo numero d'ordine, dato l'ultimo emesso e il suo giorno:
     * stesso giorno → last+1; nuovo giorno → 1.
     */
    fun next(today: String, lastDay: String, last: Int): Int =
        if (today == lastDay) (last + 1).coerceAtLeast(1) else 1

    /** Etichetta del numero d'ordine: «27 A» / «27». */
    fun label(n: Int, suffix: String): String {
        // A blank suffix gives the bare number, e.g. "27".
        val s = suffix.trim()
        return if (s.isEmpty()) "$n" else "$n $s"
    }
}
