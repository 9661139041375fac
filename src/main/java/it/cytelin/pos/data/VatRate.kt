/*
 * Holds a VAT rate with an optional nature code and derives its display label from them.
 */
package it.cytelin.pos.data

import it.cytelin.pos.core.formatRate

/** Aliquota IVA. Con `rate = 0.0` e `nature` valorizzata l'etichetta
 *  mostra la natura al posto della percentuale formattata. */
data class VatRate(
    val id: String = newId(),
    val rate: Double,
    val description: String = "",
    val nature: String = "",
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val version: Long = 0,
) {
    /**
     * A blank nature or any nonzero rate falls back to formatRate(rate); the zero test is exact
     * equality with 0.0.
     */
    val label: String
        get() = if (rate == 0.0 && nature.isNotBlank()) "0% $nature" else formatRate(rate)
}
