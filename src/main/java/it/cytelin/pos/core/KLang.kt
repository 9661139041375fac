/*
 * Lists the kiosk languages, each with the label shown to the customer.
 */
package it.cytelin.pos.core

/** Lingue del self-service, con l'etichetta mostrata al cliente. */
enum class KLang(val label: String) {
    IT("Italiano"), EN("English"), DE("Deutsch"), FR("Français")
}
