/*
 * Invoice party data; whether it is a person and its display name are derived from the name
 * fields.
 */
package it.cytelin.pos.core

/** Soggetto della fattura: anagrafica + indirizzo + ID fiscali. */
data class FpParty(
    val name: String = "",                 // denominazione (se azienda)
    val firstName: String = "",            // ── persona fisica ──
    val lastName: String = "",
    val vatCountry: String = "IT",
    val vatNumber: String = "",
    val fiscalCode: String = "",
    val street: String = "",
    val civic: String = "",
    val cap: String = "",
    val town: String = "",
    val province: String = "",
    val country: String = "IT",
) {
    /**
     * A whitespace-only name counts as blank, so name " " with firstName "A" is a person.
     */
    val isPerson: Boolean get() = name.isBlank() && (firstName.isNotBlank() || lastName.isNotBlank())
    /**
     * Trimming removes the gap when one part is empty: "" plus "B" gives "B".
     */
    val displayName: String
        get() = if (isPerson) "$firstName $lastName".trim() else name.trim()
}
