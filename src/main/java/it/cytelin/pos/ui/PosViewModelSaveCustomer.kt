/*
 * Normalizes a customer from the form, stores it with the DAO's upsert, then hands the stored copy
 * to the callback.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Customer
import it.cytelin.pos.data.now

/** Crea o aggiorna un cliente dal form. IVA: maiuscolo, spazi tolti, prefisso "IT"
 *  iniziale tolto. Codice fiscale, provincia e codice SDI in maiuscolo.
 *  Paese vuoto = "IT". [onSaved] riceve il cliente salvato. */
internal class PosViewModelSaveCustomer(
    private val customer: Customer,
    private val model: PosViewModel,
    private val onSaved: (Customer) -> Unit
) {
    suspend fun run() {
        // Trim and uppercase run before removePrefix, so " it 01234567890 " becomes "
        // 01234567890", then "01234567890" once inner spaces are filtered.
        val vat = customer.vatNumber.trim().uppercase()
            .removePrefix("IT").filterNot { it.isWhitespace() }
        val cf = customer.fiscalCode.trim().uppercase()
        val province = customer.province.trim().uppercase()
        val sdi = customer.sdiCode.trim().uppercase()
        val country = customer.country.trim().uppercase().ifBlank { "IT" }
        // The copy is stamped with the current time and marked dirty (to be pushed) before it is written.
        val saved = customer.copy(
            vatNumber = vat, fiscalCode = cf, country = country,
            updatedAt = now(), dirty = true,
            province = province, sdiCode = sdi
        )
        model.dao.upsertCustomer(saved)
        onSaved(saved)
    }
}
