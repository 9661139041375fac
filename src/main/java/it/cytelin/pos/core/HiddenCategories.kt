/*
 * Turns comma-separated id lists into hidden and searchable sets, then answers whether a category
 * is hidden and whether search may still sell it.
 */
package it.cytelin.pos.core

/**
 * Reparti nascosti dal catalogo (griglia categorie). Un reparto nascosto resta
 * vendibile per ricerca solo se compare anche in [searchable].
 */
data class HiddenCategories(val hidden: Set<String> = emptySet(), val searchable: Set<String> = emptySet()) {
    fun isHidden(categoryId: String?) = categoryId != null && categoryId in hidden
    /**
     * A null id is never hidden, so search may sell it; searchable only matters for hidden ids.
     */
    fun sellableBySearch(categoryId: String?) = !isHidden(categoryId) || categoryId in searchable

    companion object {
        /**
         * Trims entries and drops blanks, so " a, ,b" gives {a, b}.
         */
        fun parseIds(s: String): Set<String> = s.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()
        fun formatIds(ids: Collection<String>): String = ids.filter { it.isNotBlank() }.sorted().joinToString(",")
        fun of(hidden: String, searchable: String): HiddenCategories {
            val h = parseIds(hidden)
            // Searchable is cut to hidden ids: hidden "a,b" and searchable "b,c" give searchable
            // {b}.
            return HiddenCategories(h, parseIds(searchable).intersect(h))
        }
    }
}
