package it.cytelin.pos.core

/**
 * Una riga del documento; gli importi sono in centesimi (Long).
 * qty: frazionaria per i progressivi.
 * isSubtotal: riga-sconto ("subtotale" di cassa).
 */
data class CalcLine(
    val qty: Double,
    val unitCents: Long,
    val discountCents: Long = 0,
    val vatRate: Double = 0.0,
    val isReturn: Boolean = false,
    val isSubtotal: Boolean = false,
)
