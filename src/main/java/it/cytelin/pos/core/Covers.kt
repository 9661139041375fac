/*
 * Reads the cover configuration through a settings lookup that the caller supplies and turns it
 * into up to four cover types, each tied to a reserved product id. It also encodes and decodes
 * per-type cover counts as a comma-separated field. SETTING_KEYS lists every key the lookup may be
 * asked for; slot 1 has no name key because its name is fixed.
 */
package it.cytelin.pos.core

/**
 * Tipi di coperto del locale: configurabili, fino a quattro. Un tipo attivo
 * diventa un articolo vendibile sintetico con id `cover-N`.
 */
object Covers {
    /** Slot massimi di tipi di coperto. */
    const val MAX = 4

    /** The synthetic catalogue category grouping the cover products. */
    const val CATEGORY_ID = "__COVER__"
    /** Its on-screen name. */
    const val CATEGORY_NAME = "Coperti"
    /** Default name of the standard cover type (slot 1, implicitly present). */
    const val STANDARD = "Coperto"

    /** Settings backing the configuration: `cover_dept` = reparto del coperto;
     *  `cover_price_N` = prezzo in centesimi; `cover_name_N` = nome
     *  (1..4 per i prezzi, 2..4 per i nomi). */
    const val DEPT_KEY = "cover_dept"
    fun priceKey(i: Int) = "cover_price_$i"
    fun nameKey(i: Int) = "cover_name_$i"
    val SETTING_KEYS = (listOf(DEPT_KEY) +
        (1..MAX).map(::priceKey) + (2..MAX).map(::nameKey)).toSet()

    /**
     * The enabled cover types: the standard one (slot 1, default name, always
     * present) plus each further slot for which a non-blank name is
     * configured — blank = disabled. Slot order. A missing or invalid price is 0,
     * a negative one is clamped to 0.
     */
    fun types(get: (String) -> String): List<CoverType> = buildList {
        for (i in 1..MAX) {
            val name = if (i == 1) STANDARD else get(nameKey(i)).trim()
            if (name.isEmpty()) continue
            // A price of "-50" or "abc" becomes 0; for example, slot 2 named "Child" with price
            // "350" yields CoverType(2, "Child", 350).
            val cents = get(priceKey(i)).trim().toLongOrNull()?.coerceAtLeast(0) ?: 0L
            add(CoverType(i, name, cents))
        }
    }

    /** Reserved catalog entry ids: `cover-N` for slot N (1..4). */
    fun productId(i: Int) = "cover-$i"
    /** The slot of a reserved cover id, or null if [productId] is not one. */
    fun indexOf(productId: String?): Int? {
        if (productId == null || !productId.startsWith("cover-")) return null
        // "cover-0" and "cover-7" parse as numbers but fall outside 1..MAX, so they give null;
        // "cover-x" gives null here.
        val n = productId.removePrefix("cover-").toIntOrNull() ?: return null
        return n.takeIf { it in 1..MAX }
    }

    /** Encode per-type counts as the per-type order field ("2,0,1,0"). */
    fun formatCounts(counts: List<Int>): String =
        (0 until MAX).joinToString(",") { (counts.getOrElse(it) { 0 }).coerceIn(0, 999).toString() }

    /** Parse a per-type counts string. A blank string keeps [legacyTotal]
     *  as the count of type #1, all others zero. */
    fun parseCounts(s: String, legacyTotal: Int = 0): List<Int> {
        // Fields after the fourth are ignored and unparsable fields count as 0, so "2,x,1" gives
        // [2,0,1,0].
        val parts = s.split(',').map { it.trim().toIntOrNull()?.coerceIn(0, 999) ?: 0 }
        // A blank string never uses parts. legacyTotal 3 gives [3,0,0,0], and counts above 999 are
        // capped.
        if (s.isBlank()) return List(MAX) { i -> if (i == 0) legacyTotal.coerceIn(0, 999) else 0 }
        return List(MAX) { i -> parts.getOrElse(i) { 0 } }
    }
}
