/*
 * Decodes VIES replies with regular expressions on the raw text: parse reads validity, name and
 * address, and splitAddress turns the address into five form fields in a fixed order. url builds
 * the request path.
 */
package it.cytelin.pos.core

import java.util.Locale

/**
 * Decodifica della risposta VIES. Solo stringhe e nessuna dipendenza JSON.
 */
object Vies {

    // Estrae il valore stringa di un campo, volutamente minimale.
    private fun parseField(json: String, field: String): String {
        // Uses the first occurrence of the field anywhere in the text, even inside a nested
        // object; a missing field gives an empty string.
        val m = Regex("\"$field\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").find(json) ?: return ""
        return m.groupValues[1]
            .replace("\\n", "\n").replace("\\\"", "\"").replace("\\/", "/").replace("\\\\", "\\")
    }

    /**
     * Endpoint VIES REST. Il paese si porta in maiuscolo e la partita IVA si
     * ripulisce dagli spazi esterni.
     */
    fun url(country: String, vat: String): String =
        "https://ec.europa.eu/taxation_customs/vies/rest-api/ms/" +
            country.uppercase(Locale.ROOT) + "/vat/" + vat.trim()

    /**
     * Valid is true when isValid or valid is set to true anywhere in the text, and false
     * otherwise.
     */
    fun parse(json: String): ViesResult {
        // Si accettano entrambe le forme isValid e valid.
        val valid = Regex("\"(isValid|valid)\"\\s*:\\s*true").containsMatchIn(json)
        // A missing name, or one equal to "---", becomes an empty string.
        val name = parseField(json, "name").trim().let { if (it == "---") null else it }.orEmpty()
        val a = splitAddress(parseField(json, "address"))
        return ViesResult(valid, name, a[0], a[1], a[2], a[3], a[4])
    }

    /**
     * VIES restituisce l'indirizzo su righe: strada, poi "CAP Citta PROV" per
     * l'Italia (es. 34123 TRIESTE TS). Si separano in campi strutturati
     * {strada, civico, cap, citta, provincia}. Il numero civico viene estratto
     * dalla strada se presente ("Via Roma, 23" -> "Via Roma" + "23").
     * Restituisce esattamente 5 voci in quest'ordine, con "" per cio' che manca
     * o non si riconosce.
     */
    fun splitAddress(a: String): List<String> {
        val lines = a.lines().map { it.trim() }.filter { it.isNotEmpty() && it != "---" }
        // Blank input, or input made only of "---" lines, gives five empty strings.
        if (lines.isEmpty()) return listOf("", "", "", "", "")
        // "CAP Citta PROV" sull'ultima riga (Italia).
        val m = Regex("^(\\d{5})\\s+(.+?)\\s+([A-Z]{2})$").find(lines.last())
        // Se l'ultima riga e' "CAP Citta PROV" la strada sono le righe precedenti,
        // altrimenti tutte le righe.
        val streetLines = if (m != null) lines.dropLast(1) else lines
        // Multiple street lines are joined with single spaces.
        val street = streetLines.joinToString(" ")
        // Civico finale separato da virgola/spazio: "Via Roma, 23" o "Via Roma 23".
        val c = Regex("^(.*?)[ ,]+(\\d+[A-Z0-9/\\-]*)$").find(street)
        // Example: "VIA ROMA 23" followed by "34123 TRIESTE TS" gives [VIA ROMA, 23, 34123,
        // TRIESTE, TS]. A civic must start with a digit and hold only digits, uppercase letters,
        // slashes or hyphens; otherwise it stays in the street.
        val (str, civic) = if (c != null) c.groupValues[1] to c.groupValues[2] else street to ""
        return if (m != null) {
            listOf(str, civic, m.groupValues[1], m.groupValues[2], m.groupValues[3])
        } else {
            // Nessuna riga "CAP Citta PROV": nessun CAP/citta'/provincia.
            listOf(str, civic, "", "", "")
        }
    }
}
