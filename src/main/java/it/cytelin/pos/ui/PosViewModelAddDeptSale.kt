/*
 * Adds a department sale line using the passed amount or, when null, the keypad amount; a null or
 * non-positive amount only shows a message.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.Category
import it.cytelin.pos.data.DEPT_SALE_ID
import it.cytelin.pos.data.DEPT_SALE_NAME
import it.cytelin.pos.data.FiscalDept

/** Vendita a reparto sull'importo digitato (o su quello passato), con la quantita' della tastiera. */
internal suspend fun PosViewModel.doAddDeptSale(cents: Long?, dept: FiscalDept, description: String?) {
    val c = cents ?: keypad.amountCents(settings.value.integerCents)
    if (c == null || c <= 0L) { message = "Digitare prima l'importo sulla tastiera"; return }
    val cat = Category(DEPT_SALE_ID, 0, DEPT_SALE_NAME, dept.id)
    // Blank or whitespace-only descriptions fall back to the department name.
    val desc = description?.trim()?.takeIf { it.isNotBlank() } ?: dept.name
    addLine(null, cat, desc, c, keypad.qty ?: 1.0)
}
