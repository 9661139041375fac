/*
 * Changes a saved order line's course number through the DAO, after rejecting cover lines silently
 * and kitchen-sent lines with a message.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.data.OrderLine
import it.cytelin.pos.data.isCover

/** Imposta la portata di una riga d'ordine. Il coperto è ignorato; una riga
 *  già inviata in cucina non si cambia. */
internal class PosViewModelSetLineCourse(
    private val line: OrderLine,
    private val model: PosViewModel,
    private val course: Int
) {
    suspend fun run() {
        if (line.isCover()) return
        if (line.sentToKitchen) {
            // The message is the only feedback; nothing is written.
            model.message = "Riga già inviata in cucina: la portata non si può cambiare"
            return
        }
        model.dao.updateLine(line.copy(course = course))
    }
}
