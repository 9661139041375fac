/*
 * Holds one receipt line, tied to a Receipt by receiptId and ordered by position, with category
 * and fiscal department names copied in and amounts in cents.
 */
package it.cytelin.pos.data

data class ReceiptLine(
    val id: String = newId(),
    val receiptId: String,          // FK al Receipt
    val position: Int,
    val productId: String? = null,
    val categoryId: String,
    val categoryName: String,
    val fiscalDeptNumber: Int,
    val fiscalDeptName: String,
    val description: String,
    val qty: Double,
    val unitCents: Long,
    val discountCents: Long,
    val totalCents: Long,
    val vatRate: Double,
    val note: String = "",
    val isReturn: Boolean = false   // riga di reso
)
