/*
 * Describes an order header; its items are OrderLine records that point back to it through
 * orderId.
 */
package it.cytelin.pos.data

/**
 * A new order gets a fresh id, the current time and status "OPEN"; tableId stays null unless
 * given, and calledCourse starts at 0 while courseCount defaults to 3.
 */
data class Order(
    val id: String = newId(),
    val type: String,
    val tableId: String? = null,
    val label: String = "",      // es. "T3" o "Asporto #12"
    val customerName: String = "",
    val customerAddress: String = "",
    val customerPhone: String = "",
    val pickupTime: String = "",       // ora di ritiro
    val status: String = "OPEN",
    val openedAt: Long = now(),
    val calledCourse: Int = 0,       // portata chiamata al tavolo
    val courseCount: Int = 3,        // numero di portate dell'ordine
    val covers: Int = 0,             // coperti assegnati al tavolo
    val coverCounts: String = "",    // split dei coperti per menu: "menuId:n;menuId:n"
    val receiptNote: String = "",    // nota libera per lo scontrino; "" = nessuna
)
