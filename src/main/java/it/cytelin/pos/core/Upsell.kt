/*
 * Pure upsell rules: reading and writing JSON arrays of ids, merging variant and suggestion lists,
 * building notes, splitting a discount in proportion and checking whether a menu is available. All
 * functions are stateless and independent of each other.
 */
package it.cytelin.pos.core

/**
 * Regole upsell pure: niente Android, niente DB.
 */
object Upsell {

    // Stringa tra virgolette, con supporto agli escape con backslash.
    private val STRING = Regex("\"((?:[^\"\\\\]|\\\\.)*)\"")

    /** Parser manuale per un array JSON di stringhe. */
    fun ids(json: String?): List<String> {
        // Null becomes empty, and text that does not start with a bracket after trimming gives an
        // empty list.
        val t = json?.trim().orEmpty()
        if (!t.startsWith("[")) return emptyList()
        // Brackets and commas are not checked: every quoted string counts, escapes are kept as
        // written, and blanks and repeats are dropped, keeping first-seen order.
        return STRING.findAll(t)
            .map { it.groupValues[1] }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
    }

    /** Serializzatore che rispetta il parser sopra. */
    fun idsJson(ids: List<String>): String =
        ids.distinct().joinToString(",", "[", "]") { "\"" + it + "\"" }

    /**
     * Varianti di una scelta menu: le varianti della categoria, salvo quelle
     * nascoste, e in coda le varianti proprie, senza duplicati.
     */
    fun productVariants(
        category: List<String>,
        hidden: List<String>,
        own: List<String>,
    ): List<String> {
        // Hiding applies only to category variants, so an own variant that is also in hidden still
        // appears.
        val base = category.filterNot { it in hidden }
        return (base + own).distinct()
    }

    /**
     * Nota descrittiva di una riga generata: i nomi non vuoti separati da virgola.
     */
    fun note(names: List<String>): String =
        names.filter { it.isNotBlank() }.joinToString(", ")

    /**
     * Ripartisce uno sconto su piu' importi in proporzione a ciascuno, con
     * divisione intera per difetto; il residuo dell'arrotondamento va
     * sull'importo piu' elevato. La somma delle quote e' sempre pari allo sconto.
     */
    fun splitDiscount(totals: List<Long>, discount: Long): List<Long> {
        val sum = totals.sumOf { it.coerceAtLeast(0) }
        // A negative discount gives all zeros, and a discount above the sum is capped at it;
        // negative amounts count as zero.
        val clamped = discount.coerceIn(0, sum)
        if (clamped == 0L || sum == 0L) return totals.map { 0L }
        val shares = totals.map { it.coerceAtLeast(0) * clamped / sum }.toMutableList()
        val rest = clamped - shares.sum()
        if (rest != 0L) {
            // Example: totals [300, 100] with discount 50 give shares 37 and 12, and the rest of 1
            // goes to the first largest amount, giving [38, 12]. The list is non-empty here
            // because sum is positive.
            val target = totals.indices.maxByOrNull { totals[it] }!!
            shares[target] = shares[target] + rest
        }
        return shares
    }

    /** Sconto di un listino. Mancante conta come 0, negativo come 0. */
    fun menuDiscount(discounts: List<Long>, priceList: Int): Long =
        discounts.getOrNull(priceList - 1)?.coerceAtLeast(0) ?: 0L

    /**
     * Prodotti suggeriti: prima quelli con flag, in ordine crescente di
     * priorita' (a parita' l'ordine in cui compaiono), poi quelli legacy,
     * senza duplicati.
     */
    fun suggested(flagged: List<Pair<String, Int>>, legacy: List<String>): List<String> =
        (flagged.sortedBy { it.second }.map { it.first } + legacy).distinct()

    /**
     * Un menu e' usabile se ogni slot obbligatorio ha almeno una scelta
     * disponibile. Gli slot opzionali si ignorano. Un menu senza slot non e'
     * mai usabile.
     */
    fun menuUsable(slots: List<MenuSlot>, available: (String) -> Boolean): Boolean {
        if (slots.isEmpty()) return false
        return slots.none { slot ->
            if (!slot.required) return@none false
            // A required slot blocks the menu only when none of its choices is available.
            slot.choices.none { available(it.productId) }
        }
    }
}
