/*
 * Holds every customer-facing kiosk message in Italian, English, German and French in one nested
 * map, and turns a language and a key into a finished sentence. Callers first resolve a language
 * with parse, which never fails and settles on Italian when unsure. They then ask t for a key,
 * passing any values to insert. t reads the nested map, drops to the Italian table when the chosen
 * language lacks the entry, and fills the numbered placeholders in order. Nothing here changes
 * after the object is first initialised: the maps are built once and afterwards only read, so
 * lookups have no side effects and no call order beyond choosing a language first.
 */
package it.cytelin.pos.core

/**
 * Tutte le parole che l'utente vede in cassa, in base alla lingua scelta.
 *
 * Sono messe qui apposta: così per cambiare anche una sola frase il resto
 * del programma non si tocca. Oltre all'italiano ci sono inglese, tedesco e francese.
 *
 * Se una frase manca in un'altra lingua, semplicemente si usa quella italiana
 * (vedi [t]).
 */
object KioskText {

    /**
     * The outer key is the language and the inner key is the text identifier. The Italian table is
     * the one t falls back to, so it must hold every identifier, while the other tables may lack
     * some. Placeholders are numbered from %1 and sit wherever each language's word order puts
     * them: English writes from €%1, while Italian, German and French write da %1 €, ab %1 €, dès
     * %1 €. Callers therefore pass a bare amount for these keys. A \n inside a value is a line
     * break within one message. If mapOf received the same identifier twice, only its last value
     * would be kept.
     */
    val TEXTS: Map<KLang, Map<KT, String>> = mapOf(
        KLang.IT to mapOf(
            KT.HERO to "Ordina.\nPaga.\nRitira.",
            KT.HERO_SUB to "Scegli dal menu, paga con la carta e ritira al banco.",
            KT.START to "Tocca per ordinare",
            KT.ONLY_TAKEAWAY to "Solo da asporto · paghi con carta o bancomat",
            KT.DEMO to "MODALITÀ PROVA: nessun addebito sulla carta",
            KT.RESTART to "Ricomincia",
            KT.NOTHING_HERE to "Al momento non ci sono prodotti ordinabili qui.\nRivolgiti al banco.",
            KT.MENU to "Menu",
            KT.PRODUCTS_1 to "1 prodotto",
            KT.PRODUCTS_N to "%1 prodotti",
            KT.MENUS_1 to "1 menu",
            KT.MENUS_N to "%1 menu",
            KT.OFFER to "OFFERTA",
            KT.FROM to "da %1 €",
            KT.SAVE to "risparmi %1 €",
            KT.YOUR_ORDER to "Il tuo ordine",
            KT.GO_TO_CART to "Vai al carrello",
            KT.SOLD_OUT_TODAY to "Esaurito per oggi",
            KT.REMOVE_SOMETHING to "Vuoi togliere qualcosa?",
            KT.ADDONS to "Aggiunte",
            KT.MAKE_IT_MENU to "Fallo diventare menu",
            KT.WITH to "Con %1",
            KT.AND to " e ",
            KT.ADD to "Aggiungi · %1 €",
            KT.FREE to "Gratis",
            KT.STEP_OF to "%1 di %2",
            KT.NO_THANKS to "No, grazie",
            KT.CART_EMPTY to "Il carrello è vuoto",
            KT.EACH to "%1 € l'uno",
            KT.TOTAL to "Totale · %1",
            KT.ITEMS_1 to "1 articolo",
            KT.ITEMS_N to "%1 articoli",
            KT.PAY_DEMO to "Paga (prova, senza carta)",
            KT.PAY_CARD to "Paga con la carta",
            KT.SWITCH_TO to "Passa a %1 · + %2 €",
            KT.MISSING_SOMETHING to "Ti manca qualcosa?",
            KT.MISSING_SUB to "Da aggiungere al volo, prima di pagare.",
            KT.DONE_BACK to "Fatto, torna al carrello",
            KT.NO_THANKS_BACK to "No grazie, torna al carrello",
            KT.TO_PAY to "Da pagare",
            KT.TAP_CARD to "Avvicina o inserisci la carta\nnel terminale",
            KT.CANCEL_HINT to "Per annullare premi il tasto rosso sul terminale",
            KT.WAIT_TITLE to "Un momento, per favore",
            KT.WAIT_TEXT to "Dobbiamo controllare il pagamento sul terminale. Chiama il personale.",
            KT.STAFF_PASSWORD to "Password del personale",
            KT.WRONG_PASSWORD to "Password non valida",
            KT.THANKS to "Grazie!",
            KT.PAY_OK to "Pagamento riuscito",
            KT.YOUR_NUMBER to "Il tuo numero d'ordine",
            KT.TAKE_RECEIPT to "Prendi lo scontrino qui sotto e aspetta che il numero venga chiamato al banco.",
            KT.NEW_ORDER to "Tocca per un nuovo ordine",
            KT.STILL_THERE to "Ci sei ancora?",
            KT.RESTART_IN to "Fra %1 secondi si ricomincia da capo.",
            KT.CONTINUE to "Sì, continuo",
            KT.SOLD_OUT to "%1 è esaurito",
            KT.NOT_AVAILABLE to "Non disponibile",
            KT.CARD_UNAVAILABLE to "Il pagamento con carta non è disponibile in questo momento: rivolgiti al banco.",
            KT.PAY_FAILED to "Pagamento non riuscito",
            KT.PAID_NO_RECEIPT to "Il pagamento è riuscito ma lo scontrino non è uscito. Rivolgiti al banco con questo numero.",
        ),
        KLang.EN to mapOf(
            KT.HERO to "Order.\nPay.\nCollect.",
            KT.HERO_SUB to "Choose from the menu, pay by card and collect at the counter.",
            KT.START to "Tap to order",
            KT.ONLY_TAKEAWAY to "Takeaway only · pay by card",
            KT.DEMO to "TEST MODE: your card will not be charged",
            KT.RESTART to "Start over",
            KT.NOTHING_HERE to "Nothing can be ordered here right now.\nPlease ask at the counter.",
            KT.MENU to "Meals",
            KT.PRODUCTS_1 to "1 item",
            KT.PRODUCTS_N to "%1 items",
            KT.MENUS_1 to "1 meal",
            KT.MENUS_N to "%1 meals",
            KT.OFFER to "SPECIAL OFFER",
            KT.FROM to "from €%1",
            KT.SAVE to "save €%1",
            KT.YOUR_ORDER to "Your order",
            KT.GO_TO_CART to "Go to cart",
            KT.SOLD_OUT_TODAY to "Sold out today",
            KT.REMOVE_SOMETHING to "Want to leave something out?",
            KT.ADDONS to "Extras",
            KT.MAKE_IT_MENU to "Make it a meal",
            KT.WITH to "With %1",
            KT.AND to " and ",
            KT.ADD to "Add · €%1",
            KT.FREE to "Free",
            KT.STEP_OF to "%1 of %2",
            KT.NO_THANKS to "No, thanks",
            KT.CART_EMPTY to "Your cart is empty",
            KT.EACH to "€%1 each",
            KT.TOTAL to "Total · %1",
            KT.ITEMS_1 to "1 item",
            KT.ITEMS_N to "%1 items",
            KT.PAY_DEMO to "Pay (test, no card)",
            KT.PAY_CARD to "Pay by card",
            KT.SWITCH_TO to "Switch to %1 · + €%2",
            KT.MISSING_SOMETHING to "Anything else?",
            KT.MISSING_SUB to "Add it now, before you pay.",
            KT.DONE_BACK to "Done, back to cart",
            KT.NO_THANKS_BACK to "No thanks, back to cart",
            KT.TO_PAY to "To pay",
            KT.TAP_CARD to "Tap or insert your card\non the terminal",
            KT.CANCEL_HINT to "To cancel, press the red key on the terminal",
            KT.WAIT_TITLE to "One moment, please",
            KT.WAIT_TEXT to "We need to check the payment on the terminal. Please call a member of staff.",
            KT.STAFF_PASSWORD to "Staff password",
            KT.WRONG_PASSWORD to "Wrong password",
            KT.THANKS to "Thank you!",
            KT.PAY_OK to "Payment successful",
            KT.YOUR_NUMBER to "Your order number",
            KT.TAKE_RECEIPT to "Take your receipt below and wait for your number to be called at the counter.",
            KT.NEW_ORDER to "Tap for a new order",
            KT.STILL_THERE to "Are you still there?",
            KT.RESTART_IN to "Starting over in %1 seconds.",
            KT.CONTINUE to "Yes, continue",
            KT.SOLD_OUT to "%1 is sold out",
            KT.NOT_AVAILABLE to "Not available",
            KT.CARD_UNAVAILABLE to "Card payment is not available right now: please ask at the counter.",
            KT.PAY_FAILED to "Payment failed",
            KT.PAID_NO_RECEIPT to "Your payment went through but the receipt was not printed. Please go to the counter with this number.",
        ),
        KLang.DE to mapOf(
            KT.HERO to "Bestellen.\nBezahlen.\nAbholen.",
            KT.HERO_SUB to "Wähle aus dem Menü, zahle mit Karte und hole an der Theke ab.",
            KT.START to "Zum Bestellen tippen",
            KT.ONLY_TAKEAWAY to "Nur zum Mitnehmen · Zahlung mit Karte",
            KT.DEMO to "TESTMODUS: deine Karte wird nicht belastet",
            KT.RESTART to "Neu beginnen",
            KT.NOTHING_HERE to "Hier kann gerade nichts bestellt werden.\nBitte wende dich an die Theke.",
            KT.MENU to "Menüs",
            KT.PRODUCTS_1 to "1 Produkt",
            KT.PRODUCTS_N to "%1 Produkte",
            KT.MENUS_1 to "1 Menü",
            KT.MENUS_N to "%1 Menüs",
            KT.OFFER to "ANGEBOT",
            KT.FROM to "ab %1 €",
            KT.SAVE to "du sparst %1 €",
            KT.YOUR_ORDER to "Deine Bestellung",
            KT.GO_TO_CART to "Zum Warenkorb",
            KT.SOLD_OUT_TODAY to "Heute ausverkauft",
            KT.REMOVE_SOMETHING to "Möchtest du etwas weglassen?",
            KT.ADDONS to "Extras",
            KT.MAKE_IT_MENU to "Als Menü bestellen",
            KT.WITH to "Mit %1",
            KT.AND to " und ",
            KT.ADD to "Hinzufügen · %1 €",
            KT.FREE to "Gratis",
            KT.STEP_OF to "%1 von %2",
            KT.NO_THANKS to "Nein, danke",
            KT.CART_EMPTY to "Der Warenkorb ist leer",
            KT.EACH to "%1 € pro Stück",
            KT.TOTAL to "Summe · %1",
            KT.ITEMS_1 to "1 Artikel",
            KT.ITEMS_N to "%1 Artikel",
            KT.PAY_DEMO to "Bezahlen (Test, ohne Karte)",
            KT.PAY_CARD to "Mit Karte bezahlen",
            KT.SWITCH_TO to "Wechseln zu %1 · + %2 €",
            KT.MISSING_SOMETHING to "Fehlt noch etwas?",
            KT.MISSING_SUB to "Jetzt noch dazunehmen, vor dem Bezahlen.",
            KT.DONE_BACK to "Fertig, zurück zum Warenkorb",
            KT.NO_THANKS_BACK to "Nein danke, zurück zum Warenkorb",
            KT.TO_PAY to "Zu zahlen",
            KT.TAP_CARD to "Karte an das Terminal halten\noder einstecken",
            KT.CANCEL_HINT to "Zum Abbrechen die rote Taste am Terminal drücken",
            KT.WAIT_TITLE to "Einen Moment, bitte",
            KT.WAIT_TEXT to "Wir müssen die Zahlung am Terminal prüfen. Bitte ruf das Personal.",
            KT.STAFF_PASSWORD to "Passwort des Personals",
            KT.WRONG_PASSWORD to "Falsches Passwort",
            KT.THANKS to "Danke!",
            KT.PAY_OK to "Zahlung erfolgreich",
            KT.YOUR_NUMBER to "Deine Bestellnummer",
            KT.TAKE_RECEIPT to "Nimm den Beleg unten und warte, bis deine Nummer an der Theke aufgerufen wird.",
            KT.NEW_ORDER to "Für eine neue Bestellung tippen",
            KT.STILL_THERE to "Bist du noch da?",
            KT.RESTART_IN to "In %1 Sekunden geht es von vorne los.",
            KT.CONTINUE to "Ja, weiter",
            KT.SOLD_OUT to "%1 ist ausverkauft",
            KT.NOT_AVAILABLE to "Nicht verfügbar",
            KT.CARD_UNAVAILABLE to "Kartenzahlung ist gerade nicht möglich: bitte wende dich an die Theke.",
            KT.PAY_FAILED to "Zahlung fehlgeschlagen",
            KT.PAID_NO_RECEIPT to "Die Zahlung war erfolgreich, aber der Beleg wurde nicht gedruckt. Bitte geh mit dieser Nummer zur Theke.",
        ),
        KLang.FR to mapOf(
            KT.HERO to "Commandez.\nPayez.\nRécupérez.",
            KT.HERO_SUB to "Choisissez dans le menu, payez par carte et récupérez au comptoir.",
            KT.START to "Touchez pour commander",
            KT.ONLY_TAKEAWAY to "À emporter uniquement · paiement par carte",
            KT.DEMO to "MODE TEST : aucun débit sur la carte",
            KT.RESTART to "Recommencer",
            KT.NOTHING_HERE to "Aucun produit ne peut être commandé ici pour le moment.\nAdressez-vous au comptoir.",
            KT.MENU to "Menus",
            KT.PRODUCTS_1 to "1 produit",
            KT.PRODUCTS_N to "%1 produits",
            KT.MENUS_1 to "1 menu",
            KT.MENUS_N to "%1 menus",
            KT.OFFER to "OFFRE",
            KT.FROM to "dès %1 €",
            KT.SAVE to "économisez %1 €",
            KT.YOUR_ORDER to "Votre commande",
            KT.GO_TO_CART to "Voir le panier",
            KT.SOLD_OUT_TODAY to "Épuisé aujourd'hui",
            KT.REMOVE_SOMETHING to "Voulez-vous retirer quelque chose ?",
            KT.ADDONS to "Suppléments",
            KT.MAKE_IT_MENU to "En faire un menu",
            KT.WITH to "Avec %1",
            KT.AND to " et ",
            KT.ADD to "Ajouter · %1 €",
            KT.FREE to "Gratuit",
            KT.STEP_OF to "%1 sur %2",
            KT.NO_THANKS to "Non, merci",
            KT.CART_EMPTY to "Le panier est vide",
            KT.EACH to "%1 € l'unité",
            KT.TOTAL to "Total · %1",
            KT.ITEMS_1 to "1 article",
            KT.ITEMS_N to "%1 articles",
            KT.PAY_DEMO to "Payer (test, sans carte)",
            KT.PAY_CARD to "Payer par carte",
            KT.SWITCH_TO to "Passer à %1 · + %2 €",
            KT.MISSING_SOMETHING to "Il vous manque quelque chose ?",
            KT.MISSING_SUB to "À ajouter maintenant, avant de payer.",
            KT.DONE_BACK to "C'est fait, retour au panier",
            KT.NO_THANKS_BACK to "Non merci, retour au panier",
            KT.TO_PAY to "À payer",
            KT.TAP_CARD to "Approchez ou insérez votre carte\ndans le terminal",
            KT.CANCEL_HINT to "Pour annuler, appuyez sur la touche rouge du terminal",
            KT.WAIT_TITLE to "Un instant, s'il vous plaît",
            KT.WAIT_TEXT to "Nous devons vérifier le paiement sur le terminal. Appelez le personnel.",
            KT.STAFF_PASSWORD to "Mot de passe du personnel",
            KT.WRONG_PASSWORD to "Mot de passe incorrect",
            KT.THANKS to "Merci !",
            KT.PAY_OK to "Paiement réussi",
            KT.YOUR_NUMBER to "Votre numéro de commande",
            KT.TAKE_RECEIPT to "Prenez le ticket ci-dessous et attendez que votre numéro soit appelé au comptoir.",
            KT.NEW_ORDER to "Touchez pour une nouvelle commande",
            KT.STILL_THERE to "Vous êtes toujours là ?",
            KT.RESTART_IN to "Retour au début dans %1 secondes.",
            KT.CONTINUE to "Oui, je continue",
            KT.SOLD_OUT to "%1 est épuisé",
            KT.NOT_AVAILABLE to "Non disponible",
            KT.CARD_UNAVAILABLE to "Le paiement par carte n'est pas disponible pour le moment : adressez-vous au comptoir.",
            KT.PAY_FAILED to "Paiement refusé",
            KT.PAID_NO_RECEIPT to "Le paiement est passé mais le ticket n'est pas sorti. Présentez-vous au comptoir avec ce numéro.",
        ),
    )

    /** Recupera un testo formattato con %1, %2…; se manca nella lingua attiva usa quella italiana. */
    fun t(lang: KLang, key: KT, vararg args: Any): String {
        // The first lookup yields null both when the language has no table and when its table
        // lacks the key, and either case drops to Italian. Unlike get, getValue throws
        // NoSuchElementException, so a key missing from the Italian table as well ends in an
        // exception rather than a blank label. Every key passed to t must therefore exist in
        // Italian. For example, if the French table lacked PAY_FAILED, t(KLang.FR, KT.PAY_FAILED)
        // would return "Pagamento non riuscito" instead of failing.
        var s = TEXTS[lang]?.get(key) ?: TEXTS.getValue(KLang.IT).getValue(key)
        // Arguments are applied in order with plain text replacement: argument 0 fills %1 and
        // argument 1 fills %2, each converted with toString(). Tracing t(KLang.EN, KT.SWITCH_TO,
        // "Large", "1,50"): "Switch to %1 · + €%2" first becomes "Switch to Large · + €%2" and
        // then "Switch to Large · + €1,50". Every occurrence of a placeholder is replaced, and
        // extra arguments with no matching placeholder change nothing. No number or currency
        // formatting happens here, so an amount appears exactly as the caller's value renders
        // through toString().
        args.forEachIndexed { i, a -> s = s.replace("%${i + 1}", a.toString()) }
        // A placeholder with no matching argument stays in the text literally, so t(KLang.IT,
        // KT.FROM) with no arguments returns "da %1 €". Singular and plural forms are separate
        // keys, such as ITEMS_1 and ITEMS_N, and nothing here chooses between them by count; the
        // caller picks the key and supplies the number.
        return s
    }

    /**
     * Matches the trimmed code against the enum constant names, ignoring case, so " en " or "De"
     * resolve to EN and DE. The whole name must match, so a regional tag like "fr-FR" does not
     * find FR. That case, an unknown code, a blank string and null all give IT: for null,
     * code?.trim() is null, and equals with a null argument is false for every name. The function
     * never throws and always returns a language whose lookups t can complete through the Italian
     * fallback.
     */
    fun parse(code: String?): KLang =
        KLang.entries.firstOrNull { it.name.equals(code?.trim(), ignoreCase = true) } ?: KLang.IT
}
