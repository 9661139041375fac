/*
 * Projects displayable stock from configured levels. compute starts from each level's quantity,
 * subtracts the outflow of unsent and open movements, adds back quota-paid lines, adds manual
 * adjustments with their sign (a load is positive) and rounds to three decimals; color then grades
 * the result. Only products with a level appear, and movements for other products are ignored.
 */
package it.cytelin.pos.core

import kotlin.math.roundToLong

/**
 * Vista stock condivisa, calcolata come proiezione sulla scorta impostata:
 *
 *  - base = scorta impostata;
 *  - meno i movimenti non inviati, solo se `dateTime ≥ since` della scorta;
 *  - meno i lavorati APERTI (tavoli/menu), SEMPRE;
 *  - PIÙ le righe pagate in quota;
 *  - PIÙ le rettifiche manuali, col loro segno (carico +, scarico −).
 *
 * Senza scorta lo stock non si mostra. Puro, senza Room.
 */
object StockView {

    /**
     * RED is checked before YELLOW, so qty 0 with minLevel 5 is RED; a null or non-positive
     * minimum never gives YELLOW, so qty 3 with a null minimum is GREEN.
     */
    fun color(qty: Double, minLevel: Double?): StockColor = when {
        qty <= 0.0 -> StockColor.RED
        (minLevel ?: 0.0) > 0.0 && qty <= (minLevel ?: 0.0) -> StockColor.YELLOW
        else -> StockColor.GREEN
    }

    /** Quantità USCITA dal magazzino di un movimento (negativa per i RESO). */
    private fun out(m: StockMove): Double = if (m.isReturn) -kotlin.math.abs(m.qty) else kotlin.math.abs(m.qty)

    /**
     * @param levels  scorte impostate (solo quelle impostate)
     * @param unsent  movimenti NON ancora inviati al portale
     * @param open    lavorati APERTI dei clienti (tavoli/menu)
     * @param quotaPaid righe pagate in quota, che tornano disponibili
     * @param manual  rettifiche manuali, [productId, qty]
     * @return productId → stock (solo i prodotti con scorta)
     */
    fun compute(
        levels: List<StockLevelIn>,
        unsent: List<StockMove>,
        open: List<StockMove>,
        quotaPaid: List<StockMove>,
        manual: List<Pair<String, Double>> = emptyList(),
    ): Map<String, StockInfo> {
        if (levels.isEmpty()) return emptyMap()
        val byId = levels.associateBy { it.productId }
        val out = HashMap<String, Double>()
        // Accumulates net outflow per product; a return has negative out, so a sale of 2 plus a
        // return of 1 nets 1.
        fun add(pid: String, q: Double) { out[pid] = (out[pid] ?: 0.0) + q }

        // Movimenti non inviati: solo quelli con data ≥ `since` della scorta.
        for (m in unsent) {
            val lv = byId[m.productId] ?: continue
            // Unsent moves dated before the level's since are dropped; the default dateTime 0
            // passes only when since is 0 or less.
            if (m.dateTime >= lv.since) add(m.productId, out(m))
        }
        // Aperti dei clienti: sempre, con qualunque data.
        for (m in open) if (byId.containsKey(m.productId)) add(m.productId, out(m))
        // Pagati in quota: tornano "da vendere".
        for (m in quotaPaid) if (byId.containsKey(m.productId)) add(m.productId, -out(m))
        // Rettifiche manuali: col loro segno, un carico aumenta la scorta.
        for ((pid, q) in manual) if (byId.containsKey(pid)) add(pid, -q)

        // Quantità arrotondata a 3 decimali.
        return levels.associate { lv ->
            val qty = ((lv.quantity - (out[lv.productId] ?: 0.0)) * 1000).roundToLong() / 1000.0
            // Every level yields an entry even with no movements; quantity 10, minLevel 4 and
            // outflow 6.5 give 3.5 and YELLOW.
            lv.productId to StockInfo(qty, color(qty, lv.minLevel))
        }
    }
}
