package it.cytelin.pos.core

/**
 * Un blocco del riepilogo: titolo del gruppo + righe (etichetta, valore).
 */
data class ReportSection(val title: String, val rows: List<Pair<String, Long>>)
