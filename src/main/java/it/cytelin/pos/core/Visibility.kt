/*
 * Pure rules that decide kiosk and POS visibility. product resolves a three-way setting against
 * its category flag, and onPos applies that only when the kiosk is on. showCategory needs the ids
 * of categories that have visible products, which the caller computes first.
 */
package it.cytelin.pos.core

/**
 * Regole di visibilità del catalogo su kiosk e POS.
 * Funzioni pure: nessuna dipendenza Android.
 */
object Visibility {

    /** Un prodotto è visibile se sì esplicitamente, mai se no, se auto segue la sua categoria. */
    fun product(vis: String, categoryOn: Boolean): Boolean = when (KioskVis.of(vis)) {
        KioskVis.ALWAYS -> true
        KioskVis.NEVER -> false
        // AUTO inherits from the category, so with categoryOn false an auto product is hidden.
        KioskVis.AUTO -> categoryOn
    }

    /**
     * Senza kiosk la cassa (POS) vede tutto. Con il kiosk attivo restringe
     * invece i prodotti alla disponibilità POS.
     */
    fun onPos(kioskEnabled: Boolean, posVis: String, categoryPosVisible: Boolean): Boolean =
        !kioskEnabled || product(posVis, categoryPosVisible)

    /** Una categoria si mostra al kiosk se on oppure vi è visibile almeno un prodotto. */
    fun showCategory(categoryOn: Boolean, categoryId: String, withProducts: Set<String>): Boolean =
        categoryOn || categoryId in withProducts
}
