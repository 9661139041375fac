/*
 * Enumerates the keys that identify kiosk texts, grouped by screen in the order a customer meets
 * them. The groups run from welcome and categories through cart, menu wizard, checkout and payment
 * to the thank-you screen and error popups.
 */
package it.cytelin.pos.core

/**
 * Chiavi dei testi del self-service.
 */
enum class KT {
    // Welcome / kiosco
    HERO, HERO_SUB, START, ONLY_TAKEAWAY, DEMO, RESTART,
    // Categorie
    NOTHING_HERE,
    // Tile prodotto / menù
    MENU, PRODUCTS_1, PRODUCTS_N, MENUS_1, MENUS_N, OFFER, FROM, SAVE,
    // Carrello
    YOUR_ORDER, GO_TO_CART, SOLD_OUT_TODAY, REMOVE_SOMETHING,
    // Riga carrello
    ADDONS, MAKE_IT_MENU, WITH, AND, ADD, FREE,
    // Wizard menù
    STEP_OF, NO_THANKS, CART_EMPTY, EACH,
    // Checkout
    TOTAL, ITEMS_1, ITEMS_N, PAY_DEMO, PAY_CARD, SWITCH_TO,
    // Pre-pagamento bloccante
    MISSING_SOMETHING, MISSING_SUB, DONE_BACK, NO_THANKS_BACK,
    // Pagamento
    TO_PAY, TAP_CARD, CANCEL_HINT, WAIT_TITLE, WAIT_TEXT,
    /**
     * Grouped under payment, these keys cover the staff password prompt and its rejection message.
     */
    STAFF_PASSWORD, WRONG_PASSWORD,
    // Ringraziamento
    THANKS, PAY_OK, YOUR_NUMBER, TAKE_RECEIPT, NEW_ORDER, STILL_THERE, RESTART_IN,
    // Popup errori
    CONTINUE, SOLD_OUT, NOT_AVAILABLE, CARD_UNAVAILABLE, PAY_FAILED, PAID_NO_RECEIPT
}
