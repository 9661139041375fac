/*
 * Maps each visibility setting to a short text code and back, falling back to AUTO for null or
 * unknown codes.
 */
package it.cytelin.pos.core

/**
 * Visibilità di un elemento: automatica, sempre o mai. [code] è la parola che la rappresenta
 * come testo.
 */
enum class KioskVis(val code: String) {
    /**
     * of compares codes exactly, so letter case matters.
     */
    AUTO("auto"), ALWAYS("si"), NEVER("no");

    companion object {
        /** Il valore con quel codice, spazi attorno ignorati; [AUTO] se nessuno corrisponde. */
        fun of(code: String?): KioskVis =
            entries.firstOrNull { it.code == code?.trim() } ?: AUTO
    }
}
