/*
 * Reads price list settings through a lookup function supplied by the caller, so it keeps no state
 * of its own. enabled builds the ordered list of active lists, which effective and next use to
 * check or cycle a selection. label and cleanName handle how list names are shown and entered.
 */
package it.cytelin.pos.core

/**
 * Listini di prezzo: fino a 3 listini, il listino 1 è sempre abilitato.
 */
object PriceLists {
    /** Lunghezza massima del nome di un listino. */
    const val NAME_MAX = 20

    /** Chiave della funzione listini. */
    const val FEATURE = "priceLists"

    /** Chiave del nome del listino [n]. */
    fun nameKey(n: Int) = "price_list_${n}_name"
    /** Chiave on/off di un listino aggiuntivo ([n] ≥ 2). */
    fun onKey(n: Int) = "price_list_${n}_on"

    /** Chiavi delle impostazioni dei listini: i nomi dei listini 1..3 e l'on/off dei listini 2 e 3. */
    val SETTING_KEYS: List<String> =
        listOf(nameKey(1), nameKey(2), nameKey(3), onKey(2), onKey(3))

    /** Listini abilitati, in ordine. Il listino 1 lo è sempre. */
    fun enabled(get: (String) -> String): List<Int> =
        listOf(1) + listOf(2, 3).filter { get(onKey(it)) != "0" }

    /** Etichetta mostrata: il nome se c'è, altrimenti «Listino N». */
    fun label(n: Int, get: (String) -> String): String =
        get(nameKey(n)).trim().ifBlank { "Listino $n" }

    /**
     * Listino effettivamente selezionabile: [n] se è ancora abilitato,
     * altrimenti il 1.
     */
    fun effective(n: Int, enabled: List<Int>): Int =
        if (n in enabled) n else 1

    /** Prossimo listino nel ciclo; da un valore non più abilitato si riparte
     *  dal primo. */
    fun next(n: Int, enabled: List<Int>): Int {
        // indexOf gives -1 when n is not in the list, such as a list that was switched off after
        // being chosen.
        val i = enabled.indexOf(n)
        // The modulo wraps the last enabled list back to the first, so with enabled [1, 3],
        // next(3) gives 1 and next(2) gives 1. A list from enabled always holds 1, so first() has
        // an element.
        return if (i < 0) enabled.first() else enabled[(i + 1) % enabled.size]
    }

    /** Pulisce un nome in ingresso: niente a-capo/tab, spazi agli estremi, max
     *  [NAME_MAX] caratteri. */
    fun cleanName(s: String): String = s
        .replace('\r', ' ')
        .replace('\n', ' ')
        .replace('\t', ' ')
        .trim()
        .take(NAME_MAX)
        .trim()
}
