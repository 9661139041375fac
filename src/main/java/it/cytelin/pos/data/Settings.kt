/*
 * Wraps a flat string-to-string settings map and exposes typed, defaulted views of it for
 * printing, price lists, screen sizing, password locks, the fiscal printer, payment codes,
 * invoicing and the self-order kiosk. Every accessor is a computed getter that reads through get,
 * so nothing is cached and each read reflects only the map held by this instance. Several values
 * depend on others: padCollapsed needs padCollapsible, the three locks need a non-blank
 * reportPassword, customerDisplay needs fiscalOn, and fiscalIp, fiscalPort and fiscalSerial are
 * read under keys built from the already validated fiscalModel. Top-level tables after the class
 * supply the fallback payment codes, MP codes, model names and fiscal ports.
 */
package it.cytelin.pos.data

import it.cytelin.pos.core.CustomProto
import it.cytelin.pos.core.EditProto
import it.cytelin.pos.core.PriceLists

/** Impostazioni di sistema (key/value). */
data class Settings(val map: Map<String, String> = emptyMap()) {
    /**
     * A missing key yields "" rather than null, so checks written as != "0" treat an absent key as
     * on, while checks written as == "1" treat it as off.
     */
    operator fun get(key: String) = map[key] ?: ""
    /** IP della stampante. */
    val printerIp get() = get("printer_ip").trim()
    /**
     * A missing or non-numeric port falls back to 9100; there is no range check, so any integer
     * text is returned as is.
     */
    val printerPort get() = get("printer_port").toIntOrNull() ?: 9100
    /** Colonne di stampa in base alla carta: 58mm → 32, altrimenti 48. */
    val columns get() = if (get("paper_mm") == "58") 32 else 48
    /** Listino effettivo (1..3) tra quelli abilitati. */
    val priceList get() = PriceLists.effective(
        (get("price_list").toIntOrNull() ?: 1).coerceIn(1, 3), priceLists)
    /** Listini abilitati. */
    val priceLists get() = PriceLists.enabled(::get)
    /** Nome del listino [n]. */
    fun priceListName(n: Int) = PriceLists.label(n, ::get)
    /** Importi come cent interi. */
    val integerCents get() = get("integer_cents") == "1"
    /** Numero tavoli della sala (default 20). */
    val tableCount get() = get("table_count").toIntOrNull() ?: 20
    /**
     * Any value other than exactly "retail", including an empty or missing one, selects Risto
     * mode.
     */
    val isRisto get() = get("mode") != "retail"
    val modeName get() = if (isRisto) "Risto" else "Retail"
    /**
     * Opt-in flag: only the exact string "1" enables favorites.
     */
    val favoritesOn get() = get("favorites") == "1"
    /**
     * Opt-out flag: the departments tab stays on unless the value is exactly "0".
     */
    val deptsTabOn get() = get("depts_tab") != "0"
    /**
     * A missing or non-numeric value gives 1, and numbers are clamped, so "7" becomes 4 and "0"
     * becomes 1.
     */
    val categoryRows get() = (get("category_rows").toIntOrNull() ?: 1).coerceIn(1, 4)
    /** Dimensione bottoni del catalogo: "s", "m" (default) o "l". */
    val buttonSize get() = get("button_size").let { if (it == "s" || it == "l") it else "m" }
    /** Nomi conti aggiuntivi (virgola/riga) uniti a "Quota conto", senza duplicati (case-insensitive). */
    val quotaNames get() = (listOf("Quota conto") +
        get("quota_names").split(',', '\n').map { it.trim() }.filter { it.isNotEmpty() })
        .distinctBy { it.lowercase() }
    /** Portate sulle ordinazioni. */
    val coursesOn get() = get("courses") == "1"
    /**
     * Both raw strings are passed through unchanged, and HiddenCategories.of decides how they are
     * read.
     */
    val hiddenCategories get() = it.cytelin.pos.core.HiddenCategories.of(get("hidden_cats"), get("hidden_cats_search"))
    /** Report per-reparto nello Z (spento di default). */
    val zDeptReport get() = get("z_dept_report") == "1"
    /** Chiedi coperti ("0" = spento). */
    val askCovers get() = get("ask_covers") != "0"
    /** Dimensione testo dei bottoni. */
    val buttonText get() = get("button_text").let { if (it == "s" || it == "l") it else "m" }
    /** Dimensione bottoni della barra banchi/tavoli cassa. */
    val railSize get() = get("rail_size").let { if (it == "s" || it == "l") it else "m" }
    /** Etichette testuali sulla barra banchi/tavoli cassa. */
    val railLabels get() = get("rail_labels") != "0"
    /** Dimensione del tastierino numerico. */
    val padSize get() = get("pad_size").let { if (it == "s" || it == "l") it else "m" }
    /** Tastierino numerico comprimibile in cassa; spento = sempre visibile. */
    val padCollapsible get() = get("pad_collapsible") == "1"
    /** Tastierino richiuso (solo se comprimibile). */
    val padCollapsed get() = padCollapsible && get("pad_collapsed") == "1"
    /** Dimensione griglia tavoli cassa. */
    val tableSize get() = get("table_size").let { if (it == "s" || it == "l") it else "m" }
    /** Password protezione dati cassa; vuoto = protezione spenta. */
    val reportPassword get() = get("report_password")
    /** Protegge i report con password (richiede reportPassword; "0" = off). */
    val lockReports get() = reportPassword.isNotBlank() && get("lock_reports") != "0"
    /** Protegge le impostazioni (richiede reportPassword). */
    val lockSettings get() = reportPassword.isNotBlank() && get("lock_settings") != "0"
    /** Protegge Magazzino/movimenti (richiede reportPassword). */
    val lockStock get() = reportPassword.isNotBlank() && get("lock_stock") != "0"
    /** Modello della stampante fiscale ("" = spento, altrimenti uno di [fiscalModels]). */
    val fiscalModel get() = get("fiscal_model").let { if (it in fiscalModels) it else "" }
    /** "custom24"/"custom3" → modalità custom. */
    val fiscalIsCustom get() = fiscalModel.startsWith("custom")
    /** Modello "edit". */
    val fiscalIsEdit get() = fiscalModel == "edit"
    /** Codici pagamento del modello edit, per slot "epay_*" (1..99); fallback a
     *  [EditProto.defaultPayCodes]. */
    val editPayCodes get() = EditProto.defaultPayCodes.mapValues { (k, def) ->
        (get("epay_" + k)).filter { it.isDigit() }.toIntOrNull()?.takeIf { it in 1..99 } ?: def
    }
    /** Piè di pagina per il modello edit. Off di default. */
    val editTxFooter get() = get("edit_tx_footer") == "1"
    /** Stampante fiscale attiva: modello scelto + IP del modello corrente. */
    val fiscalOn get() = fiscalModel.isNotEmpty() && fiscalIp.isNotBlank()
    /** IP del modello corrente (chiave per-modello). */
    val fiscalIp get() = get(K.fiscalKey("fiscal_ip", fiscalModel)).trim()
    /**
     * The key is built from the current model, as for fiscalIp. Without a stored port it falls
     * back to defaultFiscalPort, so "custom3" gives 9100 and "epson" gives 80. With no model
     * selected, fiscalModel is "" and the fallback is also 80.
     */
    val fiscalPort get() = get(K.fiscalKey("fiscal_port", fiscalModel)).toIntOrNull() ?: defaultFiscalPort(fiscalModel)
    /** Codici pagamento per slot "cpay_*": cifre a 2 posizioni (padded) o
     *  fallback a [CustomProto.defaultPayCodes]. */
    val customPayCodes get() = CustomProto.defaultPayCodes.keys.associateWith { k ->
        (get("cpay_$k")).filter { it.isDigit() }.takeIf { it.isNotEmpty() }
            ?.padStart(2, '0') ?: CustomProto.defaultPayCodes.getValue(k)
    }
    /** Seriale della stampante fiscale (chiave per-modello), in maiuscolo. */
    val fiscalSerial get() = get(K.fiscalKey("fiscal_serial", fiscalModel)).trim().uppercase()
    /** Display cliente (richiede stampante fiscale attiva; "0" = spento). */
    val customerDisplay get() = fiscalOn && get(K.fiscalKey("customer_display", fiscalModel)) != "0"
    /** Codice pagamento per voce: "a,b" in "pay_*" → Pair(a, b); altrimenti default o (0, 0). */
    fun payCode(method: String): Pair<Int, Int> {
        // Splits on comma, semicolon or space and drops pieces that are not integers. For example
        // "2, 1" splits into "2", "" and "1", and the empty piece is dropped, leaving [2, 1].
        val parts = get("pay_$method").split(',', ';', ' ').mapNotNull { it.trim().toIntOrNull() }
        // Exactly two numbers are required. Input such as "2" or "2,1,5" falls back to
        // defaultPayCodes, and a method missing from that table gets (0, 0).
        return if (parts.size == 2) parts[0] to parts[1] else (defaultPayCodes[method] ?: (0 to 0))
    }
    /** Codice MP fattura elettronica per metodo, override via "invpay_*". */
    fun invoicePayCode(method: String): String {
        // Trimming and uppercasing happen before the match, so " mp05" is accepted as "MP05".
        val v = get("invpay_$method").trim().uppercase()
        // The value must be "MP" followed by exactly two digits. Anything else uses the per-method
        // default, and unknown methods get MP01.
        return if (v.matches(Regex("MP\\d{2}"))) v else (defaultInvoicePayCodes[method] ?: "MP01")
    }
    /** POS configurato: attivo e con IP. */
    val posOn get() = get("pos_on") == "1" && get("pos_ip").isNotBlank()
    /**
     * Setting pos_paused to "1" turns posActive off while leaving posOn and the POS settings
     * untouched.
     */
    val posPaused get() = get("pos_paused") == "1"
    /**
     * Active only when pos_on is "1", pos_ip is non-blank and the POS is not paused.
     */
    val posActive get() = posOn && !posPaused
    /** Pulsanti carte mostrati al tavolo (default: Bancomat + Carta di credito). */
    val posMethods get() = get("pos_methods").split(',').map { it.trim() }.filter { it.isNotEmpty() }
        .ifEmpty { listOf("Bancomat", "Carta di credito") }
    /** Numerazione note credito separata ("0" = no). */
    val ncSeparate get() = get("inv_nc_separate") != "0"
    /** Serie fattura pulita. */
    val invoiceSeries get() = it.cytelin.pos.core.InvoiceSeries.clean(get("inv_series"))
    /** Serie e numero iniziale per fatture o note credito. */
    fun invoiceSeriesFor(creditNote: Boolean): Pair<String, Int> {
        // The cleaned series is read once, so both the series code and the choice of start key
        // depend on the same value.
        val s = invoiceSeries
        val code = it.cytelin.pos.core.InvoiceSeries.series(s, creditNote, ncSeparate)
        // There are four start keys: inv_start and inv_nc_start when no series is set, and
        // inv_series_start and inv_series_nc_start when one is. The credit-note key is used only
        // when creditNote and ncSeparate are both true; otherwise credit notes read the same start
        // key as invoices.
        val start = if (s.isEmpty()) get(if (creditNote && ncSeparate) "inv_nc_start" else "inv_start").toIntOrNull()
                    else get(if (creditNote && ncSeparate) "inv_series_nc_start" else "inv_series_start").toIntOrNull()
        // A missing or non-numeric start gives 1. For example, with no series, a credit note,
        // ncSeparate on and inv_nc_start unset, the result is (code, 1).
        return code to (start ?: 1)
    }
    /** Copie fattura (0..3, default 2). */
    val invoiceCopies get() = (get("inv_copies").toIntOrNull() ?: 2).coerceIn(0, 3)
    /** Email del contabile. */
    val accountantEmail get() = get("accountant_email").trim()
    /** Intestazione: ragione sociale, indirizzo, città, P.IVA (righe vuote omesse). */
    val header: List<String> get() = listOf(
        get("company_name"), get("company_address"), get("company_city"),
        get("company_vat").let { if (it.isBlank()) "" else "P.IVA $it" }
    ).filter { it.isNotBlank() }
    /** Suffisso (max 4 caratteri) per gli ordini self-order. */
    val kioskSuffix get() = get("kiosk_suffix").trim().take(4)
    /** Secondi di inattività prima del ritorno automatico alla home self-order (20..600). */
    val kioskTimeoutSec get() = (get("kiosk_timeout").toIntOrNull() ?: 60).coerceIn(20, 600)
    /** Ordini web stampati in cucina (default ON; "0" = silenzioso). */
    val kioskKitchen get() = get("kiosk_kitchen") != "0"
    /** Modalità demo del self-order. */
    val kioskDemo get() = get("kiosk_demo") == "1"
    /** Blocco del kiosk. */
    val kioskLock get() = get("kiosk_lock") == "1"
    /** Tema del kiosk. Vedi [it.cytelin.pos.core.KioskTheme]. */
    val kioskTheme get() = it.cytelin.pos.core.KioskTheme.parse(get("kiosk_theme"))
    /** Prodotti promossi dal kiosk (nomi, separati da virgola). */
    val kioskSuggest get() = get("kiosk_suggest").split(',').map { it.trim() }.filter { it.isNotEmpty() }
    /** Intestazione dedicata al preconto; fallback all'intestazione scontrino se vuota. */
    val precontoHeader: List<String> get() =
        get("preconto_header").lines().filter { it.isNotBlank() }.ifEmpty { header }
}

/** Codici MP di default per metodo di pagamento. */
val defaultInvoicePayCodes = mapOf(
    "Contanti" to "MP01", "Bancomat" to "MP08", "Carta di credito" to "MP08",
    "Buoni pasto" to "MP01", "Altro" to "MP01", "Bonifico" to "MP05"
)

/** Modelli di stampante fiscale (valori di `fiscal_model`, vuoto = spento). */
val fiscalModels = listOf("epson", "custom24", "custom3", "edit")
/** Codici pagamento di default per metodo. */
val defaultPayCodes = mapOf(
    "Contanti" to (0 to 0), "Bancomat" to (2 to 1), "Carta di credito" to (2 to 1),
    "Buoni pasto" to (3 to 1), "Altro" to (2 to 1))

/** Porta di default della stampante fiscale: 9100 per custom ed edit, altrimenti 80. */
fun defaultFiscalPort(model: String) = when {
    // Any model starting with "custom", which here means custom24 and custom3, uses port 9100.
    model.startsWith("custom") -> 9100
    // edit also uses 9100, and every other value, including epson and the empty model, falls
    // through to 80.
    model == "edit" -> 9100
    else -> 80
}
