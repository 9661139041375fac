/*
 * Holds a network printer's settings and sync flags (updatedAt, deleted, dirty), and derives line
 * width and a display label.
 */
package it.cytelin.pos.data

// Stampante di rete; porta predefinita 9100, l'IP può restare vuoto.
data class NetPrinter(
    val id: String = newId(),
    val name: String,
    val ip: String = "",
    val port: Int = 9100,
    val paperMm: Int = 80,
    val position: Int = 0,
    val updatedAt: Long = now(),
    val deleted: Boolean = false,
    val dirty: Boolean = true,
) {
    /** Caratteri per riga: carta da 58mm → 32, altrimenti 48. */
    val columns: Int get() = if (paperMm == 58) 32 else 48
    /**
     * A blank IP shows fallback text, e.g. name "Bar" with ip "" gives "Bar (senza IP)".
     */
    val label: String get() = "$name (${ip.ifBlank { "senza IP" }})"
}
