/*
 * Styles a row can take; Ticket maps each to alignment, weight and size.
 */
package it.cytelin.pos.core

enum class TStyle { NORMAL, BOLD, BIG, CENTER, CENTER_BOLD, CENTER_BIG, BARCODE }
