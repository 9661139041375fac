/*
 * Holds the pure rules of the device–portal sync. They cover which tables travel and in what
 * order, which settings keys a push may carry, and which columns each optional feature gates. They
 * also validate image hashes and decide whether a pulled row or a first-contact outcome applies.
 * TABLES and ENTITIES fix the order of application, and skipOnPush, skipSettingOnPush and
 * isStoreSetting filter what goes into push transactions. shouldApply and firstSync decide what a
 * pull writes, and isSaved tells which transaction results may leave the queue. Nothing keeps
 * state: every function depends only on its arguments and the constant sets.
 */
package it.cytelin.pos.core

/**
 * Contratto di merge del sync condiviso device ↔ portale: tabelle scambiate,
 * chiavi `settings`, colonne da non spedire e regole di applicazione del pull.
 * Puro, senza accessi al DB né alla rete.
 */
object Sync {

    // ── Tabelle & tipi ──────────────────────────────────────────────────────

    /** Versione dello schema del dump atteso dal pull. */
    const val PULL_SCHEMA = 27

    /** Campi tecnici di ogni riga sincronizzata. */
    val TECHNICAL: Set<String> = setOf("id", "updatedAt", "deleted", "dirty", "version")

    /** Pagina dei cataloghi nel pull. */
    const val PULL_LIMIT = 500
    /** Batch upload outbox. */
    const val PUSH_BATCH = 200

    // Chiavi dei cerchi opzionali del portale. [SETTINGS] non è una tabella:
    // è l'entità delle transazioni push "settings".
    const val FEATURE_IMAGES = "images"
    /**
     * When the visibility flag passed to skipOnPush is false, every column in VISIBILITY_COLUMNS
     * is left out of the push, on any entity.
     */
    const val FEATURE_VISIBILITY = "visibility"
    // Upselling: colonne upselling del device e delle varianti.
    const val FEATURE_UPSELLING = "upselling"
    // Flag on = il device edita il catalogo (immagini, campi portale-only,
    // descrizioni prodotto).
    const val FEATURE_DEVICE_CATALOG = "deviceCatalog"
    /**
     * ENTITIES appends SETTINGS after all tables, so settings transactions order last among known
     * entities; entityOrder gives it index 10, the size of TABLES.
     */
    const val SETTINGS = "settings"

    /** Tabelle scambiate, NELL'ORDINE in cui si applicano. */
    val TABLES: List<SyncTable> = listOf(
        SyncTable("vat_rates"),
        SyncTable("fiscal_depts"),
        SyncTable("centers", setOf("ip", "port", "printerId", "copies")),
        SyncTable("categories", booleanColumns = setOf("shared", "kioskVisible", "posVisible")),
        SyncTable("products", booleanColumns = setOf("favorite", "shared", "localPrice", "kioskSuggest")),
        SyncTable("variants"),
        SyncTable("menus", portalOnly = true),
        SyncTable("rooms"),
        SyncTable("tables"),
        SyncTable("customers"),
    )

    /** Entità accettate/emesse nelle transazioni, in ordine di applicazione,
     *  + [SETTINGS]. */
    val ENTITIES: List<String> = TABLES.map { it.entity } + SETTINGS

    /**
     * Whitelist chiavi `settings` del negozio, più le chiavi di
     * Covers.SETTING_KEYS e PriceLists.SETTING_KEYS.
     */
    val STORE_SETTINGS: Set<String> = setOf(
        "company_name", "company_address", "company_city", "company_vat",
        "company_cf", "company_cap", "company_town", "company_prov",
        "company_regime", "company_phone", "company_email", "company_rea_office",
        "company_rea_number", "company_capital", "company_sole",
        "preconto_header", "courtesy_msg", "receipt_footer", "quota_names",
        "courses", "inv_nc_separate", "inv_start", "inv_nc_start",
        "accountant_email", "kiosk_logo", "kiosk_welcome_images", "kiosk_welcome_seconds",
        "kiosk_name", "kiosk_theme", "kiosk_done_message",
    ) + Covers.SETTING_KEYS + PriceLists.SETTING_KEYS

    /** Chiavi `settings` un tempo per-device. */
    val FORMER_DEVICE_SETTINGS: List<String> = listOf("kiosk_name", "kiosk_theme")

    /** Prefissi di chiavi `settings` trattate come chiavi del negozio (vedi [isStoreSetting]). */
    private val STORE_SETTING_PREFIXES: List<String> = listOf("invpay_")

    /** Campi product/variant portale-only: spediti solo col catalogo device. */
    val UPSELLING_PORTAL_ONLY: Set<String> =
        setOf("variantIds", "hiddenVariantIds", "menuId", "kioskSuggestPos", "upgradeExtraCents")

    /** Colonne upselling del device, spedite solo col cerchio upselling. */
    val UPSELLING_DEVICE: Set<String> = setOf("upgradeProductId", "kioskSuggest")
    /** Colonne upselling delle varianti, spedite solo col cerchio upselling. */
    val UPSELLING_VARIANTS: Set<String> = setOf("group", "position")

    /** Colonne di visibilità kiosk/POS, spedite solo col cerchio visibility. */
    val VISIBILITY_COLUMNS: Set<String> = setOf("kioskVisible", "posVisible", "kioskVis", "posVis")

    /**
     * Returns null for SETTINGS and for any unknown entity, because SETTINGS is not in TABLES; the
     * match is exact and case-sensitive.
     */
    fun table(entity: String): SyncTable? = TABLES.find { it.entity == entity }

    /** Posizione di applicazione dell'entità; quelle sconosciute vanno per ultime. */
    fun entityOrder(entity: String): Int {
        // indexOf returns -1 for names absent from ENTITIES; mapping that to Int.MAX_VALUE makes
        // them sort after every known entity instead of before vat_rates.
        val index = ENTITIES.indexOf(entity)
        // For example, vat_rates gives 0, customers 9, settings 10, and an unknown name
        // Int.MAX_VALUE.
        return if (index < 0) Int.MAX_VALUE else index
    }

    /**
     * Chiave da non spedire in push: le impostazioni prezzi
     * ([PriceLists.SETTING_KEYS]) quando [priceLists] è disattivo.
     */
    fun skipSettingOnPush(key: String, priceLists: Boolean): Boolean =
        !priceLists && key in PriceLists.SETTING_KEYS

    /** Chiave settings whitelisted per la transazione push. */
    fun isStoreSetting(key: String): Boolean =
        key in STORE_SETTINGS || STORE_SETTING_PREFIXES.any { key.startsWith(it) }

    /** Colonna da non spedire in push, secondo i cerchi attivi. */
    fun skipOnPush(
        column: String,
        shared: Boolean,
        visibility: Boolean = false,
        upselling: Boolean = false,
        entity: String = "",
        deviceCatalog: Boolean = false,
    ): Boolean =
        column == "shared" ||
            (column == "localPrice" && !shared) ||
            (column in VISIBILITY_COLUMNS && !visibility) ||
            (column in UPSELLING_DEVICE && !upselling) ||
            (entity == "variants" && column in UPSELLING_VARIANTS && !upselling) ||
            (!deviceCatalog &&
                (column == "image" || column in UPSELLING_PORTAL_ONLY ||
                    (entity == "products" && column == "description")))

    /** Hash contenuto valido: 64 cifre esadecimali minuscole. */
    fun isImageHash(s: String): Boolean =
        s.length == 64 && s.all { it in '0'..'9' || it in 'a'..'f' }

    /** Hash referenziati ma assenti: solo hash validi, deduplicati. */
    fun imagesToFetch(used: Collection<String>, present: Set<String>): List<String> =
        used.filter { isImageHash(it) && it !in present }.distinct()

    /** Codici di rifiuto del portale (`rejects[].code`) che scartano la modifica locale. */
    fun discardOnReject(code: String): Boolean =
        code == "SHARED_READ_ONLY" || code == "SHARED_DEPT_IN_USE"

    // ── Pull: merge "dirty non toccato se locale più recente" ───────────────

    /**
     * Una riga portale entra se manca in locale; mai se il locale ha modifiche
     * pendenti ([localDirty]); altrimenti se la versione in arrivo è più
     * recente (`incoming > local`) o, con [refresh], almeno uguale
     * (`incoming >= local`). Ritorna se la riga è scrivibile.
     */
    fun shouldApply(localExists: Boolean, localDirty: Boolean, localVersion: Long, incomingVersion: Long, refresh: Boolean = false): Boolean {
        // A row missing locally is always written, whatever the versions or refresh.
        if (!localExists) return true
        // Pending local edits win over any incoming version, even with refresh set.
        if (localDirty) return false
        // With local version 5, incoming 5 is skipped normally but applied with refresh, incoming
        // 4 is never applied and incoming 6 always is.
        return if (refresh) incomingVersion >= localVersion else incomingVersion > localVersion
    }

    // ── Primo contatto: regola A/B sui conteggi ─────────────────────────────

    /**
     * Esito del primo sync:
     *  - [UPLOAD_ALL]: nessun record sul portale → push di tutto il locale;
     *  - [REPLACE_LOCAL]: portale con dati, locale senza documenti → il locale
     *    è sostituito dal pull;
     *  - [MERGE]: dati su entrambi i lati → pull applicato secondo [shouldApply].
     */
    enum class FirstSync { UPLOAD_ALL, REPLACE_LOCAL, MERGE }

    /**
     * The order of checks matters: an empty portal gives UPLOAD_ALL even when the local side has
     * no documents, so (0, false) gives UPLOAD_ALL, (12, false) gives REPLACE_LOCAL and (12, true)
     * gives MERGE.
     */
    fun firstSync(serverRecords: Int, localHasDocuments: Boolean): FirstSync = when {
        // Only exactly zero counts as empty; a negative count falls through to the later branches.
        serverRecords == 0 -> FirstSync.UPLOAD_ALL
        // The choice rests only on local documents, so a device with local catalog rows but no
        // documents still gets REPLACE_LOCAL when the portal has records.
        !localHasDocuments -> FirstSync.REPLACE_LOCAL
        else -> FirstSync.MERGE
    }

    /**
     * Esito transazione salvato a monte: `applied` o `unchanged`.
     * Qualunque altro stato resta in coda.
     */
    fun isSaved(status: String): Boolean = status == "applied" || status == "unchanged"
}
