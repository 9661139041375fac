/*
 * Helpers shared by order and receipt lines: random UUID ids, millisecond timestamps, and checks
 * that sort a line into a kind by matching its categoryId against reserved ids.
 */
package it.cytelin.pos.data

import java.util.UUID

const val SUBTOTAL_ID = "__SUBTOTAL__"

const val NOTE_MAX = 200

fun newId(): String = UUID.randomUUID().toString()

fun now(): Long = System.currentTimeMillis()

/**
 * A real category whose id equals SUBTOTAL_ID would be treated as a subtotal line.
 */
fun OrderLine.isSubtotal(): Boolean = categoryId == SUBTOTAL_ID

fun ReceiptLine.isSubtotal(): Boolean = categoryId == SUBTOTAL_ID

fun OrderLine.isCover(): Boolean = categoryId == "__COVER__"

const val DEPT_SALE_ID = "__DEPT__"

const val DEPT_SALE_NAME = "Vendite a reparto"

fun OrderLine.isDeptSale(): Boolean = categoryId == DEPT_SALE_ID

// Niente preparazioni in cucina: subtotale, coperto e vendita a reparto
fun OrderLine.isKitchen(): Boolean = !isSubtotal() && !isCover() && !isDeptSale()
