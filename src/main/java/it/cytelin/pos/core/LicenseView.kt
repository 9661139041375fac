/*
 * Holds the license state for display; readOnly and needsAttention are derived from level, so they
 * always agree with it.
 */
package it.cytelin.pos.core

data class LicenseView(
    val level: LicenseLevel,
    val title: String,
    val messages: List<String>,  // messaggi del server piu' quelli locali, senza ripetizioni
    val offlineDays: Int?,
) {
    val readOnly: Boolean get() = level == LicenseLevel.READ_ONLY
    val needsAttention: Boolean get() = level == LicenseLevel.WARNING || level == LicenseLevel.READ_ONLY
}
