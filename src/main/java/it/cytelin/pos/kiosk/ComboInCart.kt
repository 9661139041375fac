package it.cytelin.pos.kiosk

/**
 * Menu già composto in carrello: il nome, gli id delle linee che lo
 * compongono ([lineIds]) e la quantità.
 */
data class ComboInCart(
    val name: String,
    val lineIds: List<String>,
    val qty: Int,
)
