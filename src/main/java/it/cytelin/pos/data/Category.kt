/*
 * Catalog category record with a fiscal department, an optional print center, sync markers and the
 * kiosk/POS visibility flags that Visibility reads.
 */
package it.cytelin.pos.data

/**
 * The defaults give a new row a fresh id, dirty true and version 0.
 */
data class Category(
    val id: String = newId(),
    val code: Int,
    val name: String,
    /** Reparto fiscale di default. */
    val fiscalDeptId: String,
    val color: Long = 0xFF3D5A80,
    val position: Int = 0,
    val centerId: String? = null,
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val version: Long = 0L,
    val shared: Boolean = false,
    // Visibilità kiosk/POS della categoria (vedi Visibility).
    val kioskVisible: Boolean = false,
    val posVisible: Boolean = true,
    /** Immagine della categoria. Vuoto = nessuna immagine. */
    val image: String = "",
    /** Varianti assegnate alla categoria, come JSON array di id. */
    val variantIds: String = "[]",
)
