/*
 * Holds one document's header, parties, lines and payments. The type defaults to TD01 and payments
 * default to an empty list.
 */
package it.cytelin.pos.core

data class FpDoc(
    val type: String = DocType.INVOICE,
    val number: String,
    val date: String,
    val seller: FpSeller,
    val buyer: FpBuyer,
    val lines: List<FpLine>,
    val payments: List<FpPayment> = emptyList(),
    val progressive: String,
    val causale: String = "",
    val related: Pair<String, String>? = null,
)
