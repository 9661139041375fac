package it.cytelin.pos.cloud

/** Vista magazzino (sola lettura). */
data class StockOverview(
    val enabled: Boolean,
    val units: List<String> = listOf("pz", "kg", "l"),
    val subReasons: Map<String, List<String>> = emptyMap(),
    val categories: List<StockCat> = emptyList(),
    val products: List<StockProd> = emptyList(),
)
