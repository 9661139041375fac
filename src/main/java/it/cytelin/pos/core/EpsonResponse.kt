/*
 * Holds a printer reply; the receipt and Z-report numbers come from info and are empty when
 * absent.
 */
package it.cytelin.pos.core

data class EpsonResponse(
    val success: Boolean,
    val code: String,
    val status: String,
    val info: Map<String, String>,
) {
    val receiptNumber get() = info["fiscalReceiptNumber"] ?: ""
    val zRepNumber get() = info["zRepNumber"] ?: ""
}
