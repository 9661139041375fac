/*
 * Holds one address-book customer with personal, tax, address, e-invoicing contact and sync
 * fields, all defaulting to blank apart from the generated id, the current timestamp, "IT"
 * countries, dirty true and version 0. The derived display name falls back from the trimmed
 * business name to first and last name. The one-line address is assembled from only the non-blank
 * parts.
 */
package it.cytelin.pos.data

/**
 * Una scheda cliente della rubrica.
 *
 * Tutti i campi sono facoltativi.
 */
data class Customer(
    val id: String = newId(),
    // Anagrafica
    val name: String = "",            // ragione sociale o nome e cognome
    val firstName: String = "",       // per le persone fisiche
    val lastName: String = "",
    // Dati fiscali
    val vatCountry: String = "IT",    // paese della partita IVA (ISO, es. IT)
    val vatNumber: String = "",       // partita IVA
    val fiscalCode: String = "",      // codice fiscale
    // Sede / indirizzo
    val street: String = "",          // via, viale, piazza…
    val civic: String = "",           // numero civico
    val cap: String = "",             // codice postale
    val town: String = "",            // città
    val province: String = "",        // sigla provincia, es. RM
    val country: String = "IT",       // nazione (ISO, es. IT)
    // Fatturazione elettronica / contatti
    val sdiCode: String = "",         // codice destinatario SDI
    val pec: String = "",
    val phone: String = "",
    val email: String = "",
    // Varie
    val notes: String = "",
    // Sincronizzazione
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val version: Long = 0L,
) {
    /** Nome da mostrare in elenco. */
    val displayName: String
        get() = name.trim().ifBlank { "$firstName $lastName".trim() }

    /** Indirizzo su una riga, vuoto se non impostato. */
    val addressLine: String
        get() {
            // Street and civic number are joined with one space, and blank ones are skipped.
            val via = listOf(street, civic).filter { it.isNotBlank() }.joinToString(" ")
            // The province shows in parentheses only when it is set.
            val prov = if (province.isBlank()) "" else "($province)"
            // For example, cap "00100", town "Roma" and province "RM" give "00100 Roma (RM)".
            val localita = listOf(cap, town, prov).filter { it.isNotBlank() }.joinToString(" ")
            // The country is left out when it is blank or "IT" in any letter case.
            val naz = if (country.isBlank() || country.uppercase() == "IT") "" else country
            // Blank groups are dropped before joining with ", ", so a customer with no address
            // fields yields an empty string. An example result is "Via Roma 1, 00100 Roma (RM)".
            return listOf(via, localita, naz).filter { it.isNotBlank() }.joinToString(", ")
        }
}
