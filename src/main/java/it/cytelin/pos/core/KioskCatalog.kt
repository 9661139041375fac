/*
 * Holds the kiosk's per-day catalog state as an immutable value, and withSoldOut returns an
 * updated copy. formatSoldOut and parseSoldOut turn the sold-out set into dated text and back.
 * productVisible combines a product's override, which defaults to AUTO, with whether its category
 * is on.
 */
package it.cytelin.pos.core

/**
 * Catalogo del self-service legato al giorno: quali categorie sono attive,
 * la visibilità dei prodotti e quali prodotti sono esauriti.
 */
data class KioskCatalog(
    /** Categorie attive del giorno. */
    val categoriesOn: Set<String> = emptySet(),
    /** Override del prodotto; assente = auto. */
    val productVis: Map<String, KioskVis> = emptyMap(),
    /** Prodotti esauriti oggi. */
    val soldOut: Set<String> = emptySet(),
) {
    /** Una categoria è attiva se è tra quelle scelte. */
    fun categoryOn(categoryId: String): Boolean = categoryId in categoriesOn

    fun vis(productId: String): KioskVis = productVis[productId] ?: KioskVis.AUTO

    /**
     * Il cliente vede il prodotto? Decide Visibility, dalla visibilità del
     * prodotto e dallo stato della sua categoria.
     */
    fun productVisible(productId: String, categoryId: String): Boolean =
        Visibility.product(vis(productId).code, categoryOn(categoryId))

    fun isSoldOut(productId: String): Boolean = productId in soldOut

    fun withSoldOut(productId: String, out: Boolean): KioskCatalog =
        copy(soldOut = if (out) soldOut + productId else soldOut - productId)

    /** Testo degli esauriti: «data|id,id,id»; vuoto se non ce ne sono. */
    fun formatSoldOut(day: String): String =
        if (soldOut.isEmpty()) "" else "$day|${soldOut.sorted().joinToString(",")}"

    companion object {
        /**
         * Inverso di [formatSoldOut]: gli esauriti valgono solo se il giorno
         * segnato è oggi.
         */
        fun parseSoldOut(s: String, today: String): Set<String> {
            val parts = s.split('|', limit = 2)
            // A missing '|' or a day other than today yields an empty set, so earlier sold-out
            // marks lapse. Example: "d|b, a,,c" with today "d" gives {b, a, c}.
            if (parts.size != 2 || parts[0].trim() != today) return emptySet()
            return parts[1].split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        }
    }
}
