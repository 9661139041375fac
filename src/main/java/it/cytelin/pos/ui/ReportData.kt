/*
 * Bundles one report's results in a single immutable value: the summary, the name totals grouped
 * by payment, fiscal department, category and product, the VAT rows and the receipts, together
 * with t0 and t1.
 */
package it.cytelin.pos.ui

import it.cytelin.pos.core.VatRow
import it.cytelin.pos.data.NameTotal
import it.cytelin.pos.data.Receipt
import it.cytelin.pos.data.Summary

/**
 * Being a data class, two reports compare equal when every field matches, and copy() can replace
 * chosen fields.
 */
data class ReportData(
    val t0: Long,
    val t1: Long,
    val summary: Summary,
    val byPayment: List<NameTotal>,
    val byFiscalDept: List<NameTotal>,
    val byCategory: List<NameTotal>,
    val byProduct: List<NameTotal>,
    val vat: List<VatRow>,
    val receipts: List<Receipt>
)
