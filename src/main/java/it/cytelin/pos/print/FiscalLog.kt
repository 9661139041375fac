/*
 * Keeps an in-memory, bounded history of printer exchanges as formatted strings, newest first. add
 * and text are synchronized on the object, so concurrent calls never interleave.
 */
package it.cytelin.pos.print

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Registro diagnostico degli ultimi scambi con la stampante fiscale: ciò che
 * è stato spedito e ciò che è stato ricevuto, comando per comando.
 */
object FiscalLog {
    private const val MAX = 10

    // Gli scambi più recenti stanno in testa: l'ultimo ciò che si cerca per primo.
    private val items = ArrayDeque<String>()
    private val fmt = SimpleDateFormat("dd/MM HH:mm:ss", Locale.ITALY)

    @Synchronized
    fun add(request: String, response: String) {
        items.addFirst(
            "[${fmt.format(Date())}] INVIATO:\n$request\n\nRISPOSTA:\n$response",
        )
        // Trims from the oldest end, so the eleventh add drops the oldest entry.
        while (items.size > MAX) items.removeLast()
    }

    @Synchronized
    fun text(): String =
        if (items.isEmpty()) "Nessuno scambio registrato."
        else items.joinToString("\n\n----------\n\n")
}
