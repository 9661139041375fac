package it.cytelin.pos.core

/** Dati del documento di cortesia (NON fiscale). */
data class CourtesyData(
    val header: List<String>,
    val number: Int,
    val dateTime: String,
    val fiscalRef: String,
    val label: String,
    val items: List<CourtesyItem>,
    val footer: List<String> = emptyList()
)
