package it.cytelin.pos.core

/** Colore pallino stock: rosso se ≤ 0, giallo se ≤ minimo. */
enum class StockColor { GREEN, YELLOW, RED }
