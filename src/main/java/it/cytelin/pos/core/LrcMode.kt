/*
 * Lists the LRC calculation modes, each with a label for display.
 */
package it.cytelin.pos.core

/** Modalita' di calcolo dell'LRC. */
enum class LrcMode(val label: String) {
    STD("Standard"),
    STX("STX + ETX"),
    NOEXT("Testo + ETX"),
    STX_NOEXT("STX + testo");
}
