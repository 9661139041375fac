package it.cytelin.pos.core

import org.junit.Assert.assertEquals
import org.junit.Test

class CalcTest {
    @Test
    fun totalsTakeReturnsAndSubtotalDiscountsBeforeTheOrderDiscount() {
        val lines = listOf(
            CalcLine(qty = 2.0, unitCents = 350, vatRate = 10.0),
            CalcLine(qty = 1.0, unitCents = 200, isReturn = true),
            CalcLine(qty = 0.0, unitCents = 0, discountCents = 50, isSubtotal = true),
        )
        assertEquals(Totals(subtotal = 450, orderDiscount = 30, total = 420), totals(lines, 30))
    }

    @Test
    fun fractionalQuantityIsRoundedBeforeTheDiscount() {
        assertEquals(73L, lineTotal(0.333, 250, 10, isReturn = false))
        assertEquals(-73L, lineTotal(0.333, 250, 10, isReturn = true))
    }
}
