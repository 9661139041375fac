/*
 * Pins the money arithmetic in integer cents: line totals, subtotal discounts, VAT rows under an
 * order discount, payment quotas and change. The expected values encode each rounding step.
 */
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
        // Worked: 2 × 350 = 700, the return gives −200 and the subtotal discount −50, so the
        // subtotal is 450. The order discount of 30 comes only after that, leaving 420.
        assertEquals(Totals(subtotal = 450, orderDiscount = 30, total = 420), totals(lines, 30))
    }

    @Test
    fun fractionalQuantityIsRoundedBeforeTheDiscount() {
        // 0.333 × 250 = 83.25 is rounded to 83 first and the 10-cent discount then leaves 73. A
        // return negates the same amount.
        assertEquals(73L, lineTotal(0.333, 250, 10, isReturn = false))
        assertEquals(-73L, lineTotal(0.333, 250, 10, isReturn = true))
    }

    @Test
    fun orderDiscountSpreadsOverRatesAndRoundingLandsOnTheLargest() {
        val lines = listOf(CalcLine(1.0, 333, vatRate = 10.0), CalcLine(1.0, 333, vatRate = 22.0), CalcLine(1.0, 334, vatRate = 4.0))
        // 299.7, 299.7, 300.6 round to 300, 300, 301: the extra cent comes off the 4% row
        assertEquals(
            listOf(VatRow(4.0, 300, 288, 12), VatRow(10.0, 300, 273, 27), VatRow(22.0, 300, 246, 54)),
            vatBreakdown(lines, 100),
        )
    }

    @Test
    fun subtotalDiscountGoesOnlyToEarlierPositiveLines() {
        val lines = listOf(
            CalcLine(1.0, 300), CalcLine(1.0, 200), CalcLine(1.0, 100, isReturn = true),
            CalcLine(0.0, 0, discountCents = 100, isSubtotal = true),
        )
        // The 100 discount is split 300:200 over the positive lines, giving 60 and 40, so 240 and
        // 160. The return keeps −100 and the subtotal row itself stays 0.
        assertEquals(listOf(240L, 160L, -100L, 0L), allocateSubtotals(lines))
        // nothing positive before it: the discount goes nowhere
        assertEquals(listOf(-100L, 0L), allocateSubtotals(lines.drop(2)))
    }

    @Test
    fun quotasAndSplits() {
        // The fixed quota of 300 is kept, and the 701 still open is split between the two empty
        // quotas as 350.5 each. The odd cent goes to the first of them.
        assertEquals(listOf(300L, 351L, 350L), quotaAmounts(1001, listOf(300L, null, null)))
        // each payment weighs on what is still open; leftover cents go to the largest fractions
        assertEquals(listOf(listOf(34L, 33L, 33L), listOf(66L, 67L, 67L)), allocateQuotas(listOf(100, 100, 100), listOf(0, 0, 0), listOf(100, 200)))
        assertEquals(334L to 2L, splitLineTotal(3.0, 1000))
        assertEquals(0L to 250L, changeDue(1000, 800) to changeDue(1000, 1250))
    }
}
