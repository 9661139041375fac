package it.cytelin.pos.kiosk

import it.cytelin.pos.core.MenuSlot
import it.cytelin.pos.data.Menu
import it.cytelin.pos.data.Product

/**
 * Bozza di un menu in costruzione: gli slot del menu, il prodotto
 * [base] scelto (se presente) e l'indice [baseSlot] del suo slot.
 */
data class ComboDraft(
    val menu: Menu,
    val slots: List<MenuSlot>,
    val base: Product?,
    val baseSlot: Int,
)
