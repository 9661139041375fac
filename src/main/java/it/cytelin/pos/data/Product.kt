/*
 * Holds one product as an immutable value, with prices as whole cents in three price lists; price
 * resolves the amount for a chosen list and falls back to the first list.
 */
package it.cytelin.pos.data

/**
 * The id and updatedAt defaults are computed on each construction, so copy keeps the existing
 * values unless they are passed.
 */
data class Product(
    val id: String = newId(),
    val code: Int,
    val name: String,
    val categoryId: String,
    val fiscalDeptId: String? = null,
    val costCents: Long = 0,
    val price1Cents: Long = 0,   // Listino Default
    val price2Cents: Long = 0,   // Listino 2 (opzionale; 0 = usa listino1)
    val price3Cents: Long = 0,   // Listino 3 (opzionale; 0 = usa listino1)
    val barcode: String = "",
    val color: Long? = null,
    val position: Int = 0,
    val favorite: Boolean = false,
    val centerId: String? = null,
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
    val version: Long = 0,
    val shared: Boolean = false,
    val localPrice: Boolean = false,
    val kioskVis: String = "auto",
    val posVis: String = "auto",
    val image: String = "",
    val variantIds: String = "[]",
    val hiddenVariantIds: String = "[]",
    val upgradeProductId: String = "",
    val menuId: String = "",
    val kioskSuggest: Boolean = false,
    val kioskSuggestPos: Int = 0,
    val upgradeExtraCents: Long = 0,
    val description: String = "",
) {
    /**
     * Any list other than 2 or 3, including 0, uses price1Cents; for example, list 2 with
     * price2Cents 0 and price1Cents 350 returns 350.
     */
    fun price(list: Int): Long = when (list) {
        2 -> if (price2Cents > 0) price2Cents else price1Cents
        3 -> if (price3Cents > 0) price3Cents else price1Cents
        else -> price1Cents
    }
}
