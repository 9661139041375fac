/*
 * Describes one item of an order, tied to its Order by orderId, with money kept as whole cents in
 * Long.
 */
package it.cytelin.pos.data

/**
 * categoryId and fiscalDeptId have no default and must always be given; qty is a Double, so
 * fractional quantities fit.
 */
data class OrderLine(
    val id: String = newId(),
    val orderId: String,
    val productId: String? = null,   // null per le righe manuali
    val categoryId: String,
    val fiscalDeptId: String,
    val description: String,
    val qty: Double = 1.0,
    val unitCents: Long,             // prezzo unitario (PV)
    val discountCents: Long = 0,
    val vatRate: Double = 0.0,
    val note: String = "",
    val isReturn: Boolean = false,
    val sentToKitchen: Boolean = false,
    val createdAt: Long = now(),
    val course: Int = 1,               // portata del piatto
)
