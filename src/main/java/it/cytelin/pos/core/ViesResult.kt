package it.cytelin.pos.core

/**
 * Esito della verifica VIES. I campi sono gia' separati (l'indirizzo grezzo
 * della risposta si divide in strada/civico/cap/citta'/provincia via
 * Vies.splitAddress), cosi' un form li riempie uno per uno.
 */
data class ViesResult(
    val valid: Boolean,
    val name: String,
    val street: String,
    val civic: String,
    val cap: String,
    val town: String,
    val province: String,
)
