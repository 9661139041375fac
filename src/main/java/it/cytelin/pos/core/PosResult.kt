/*
 * Turns a POS terminal reply into readable Italian text: approved checks the outcome code, card
 * type and read mode codes map to names, and reference and summary join the nonblank fields into
 * one line. Every derived value is recomputed on each read from the immutable constructor fields.
 */
package it.cytelin.pos.core

/**
 * Esito POS in forma semantica: codice, esito, PAN, modalita' di lettura,
 * codice autorizzativo, orario, descrizione, tipo di carta, acquirer, STAN e
 * ID online.
 */
data class PosResult(
    val code: Char,
    val outcome: String,
    val pan: String = "",
    val readMode: String = "",
    val authCode: String = "",
    val hostTime: String = "",
    val description: String = "",
    val cardType: Char = ' ',
    val acquirer: String = "",
    val stan: String = "",
    val onlineId: String = "",
) {
    /**
     * Only outcome "00" counts as approved; a blank or any other code does not.
     */
    val approved: Boolean get() = outcome == "00"

    /**
     * The default ' ' and unknown codes give an empty name, which reference then leaves out.
     */
    val cardTypeName: String get() = when (cardType) {
        '1' -> "Bancomat"
        '2' -> "Carta di credito"
        '3' -> "Altra carta"
        else -> ""
    }
    /**
     * Unknown codes, including blank, pass through unchanged.
     */
    val readModeName: String get() = when (readMode) {
        "CLI", "CLM" -> "contactless"
        "ICC" -> "chip"
        "MAG" -> "banda"
        "MAN" -> "manuale"
        else -> readMode
    }

    /** riga di riferimento: tipo carta, ultime 4 cifre del PAN, codice autorizzativo e STAN senza zeri iniziali */
    val reference: String get() {
        // Blank parts become null and are dropped; e.g. cardType '1', pan "0000123456", authCode "
        // A1 ", stan "000042" give "Bancomat ****3456 AUT A1 STAN 42".
        val parts = listOfNotNull(
            cardTypeName.ifBlank { null },
            pan.trimStart('0').takeLast(4).takeIf { it.isNotBlank() }?.let { "****$it" },
            authCode.trim().takeIf { it.isNotBlank() }?.let { "AUT $it" },
            stan.trim().trimStart('0').takeIf { it.isNotBlank() }?.let { "STAN $it" },
        )
        return parts.joinToString(" ")
    }

    /** messaggio breve che descrive l'esito */
    val summary: String get() = when (outcome) {
        "00" -> "Pagamento approvato" + reference.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()
        "01" -> "Pagamento rifiutato" + description.trim().takeIf { it.isNotBlank() }?.let { ": $it" }.orEmpty()
        "05" -> "Carta non presente"
        "09" -> "Operazione non riconosciuta dal POS"
        else -> "Esito POS $outcome"
    }
}
