package it.cytelin.pos.core

// Una scelta di menu: prodotto + centesimi di sovrapprezzo.
data class MenuChoice(val productId: String, val extraCents: Long)
