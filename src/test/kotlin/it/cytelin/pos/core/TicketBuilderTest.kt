/*
 * Renders one fixed ReceiptData at 32 columns and compares the plain text line by line, so
 * padding, separators, comma decimals and line order are all pinned. The helper varies only the
 * order discount, the payments and the change. A negative discount must print as Maggiorazione,
 * and with no payments no Resto line may appear even when change is nonzero.
 */
package it.cytelin.pos.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class TicketBuilderTest {
    /**
     * The second item has subtotalCents set and a −50 total. It renders as a SUBTOTALE row for
     * 3,00 followed by an indented Sconto −0,50, not as a sold item.
     */
    private fun receipt(discount: Long, payments: List<Pair<String, Long>>, change: Long) = buildReceiptTicket(
        ReceiptData(
            header = listOf("", "Bar Roma", "Via Po 1"), title = "DOCUMENTO COMMERCIALE", number = 12,
            dateTime = "18/12/2026 10:00", label = "Tavolo 4",
            items = listOf(
                TicketItem("Cappuccino", 2.0, 150, 300, note = "senza schiuma"),
                TicketItem("", 1.0, 0, -50, subtotalCents = 300),
            ),
            subtotal = 250, discount = discount, total = 250 - discount, payments = payments, change = change,
            vat = listOf(VatRow(10.0, 250 - discount, 0, 23)), footer = listOf(" ", "Grazie"), openDrawer = true,
        ), 32,
    )

    @Test
    fun receiptLayout() {
        // Worked: subtotal 250 minus discount 50 gives a total of 200, and 500 in cash is printed
        // with change of 300.
        val t = receipt(50, listOf("Contanti" to 500), 300)
        assertEquals(
            """
            |            Bar Roma
            |            Via Po 1
            |
            |     DOCUMENTO COMMERCIALE
            |18/12/2026 10:00           N. 12
            |Tavolo 4
            |--------------------------------
            |  2 x 1,50
            |Cappuccino                  3,00
            |  > senza schiuma
            |SUBTOTALE                   3,00
            |  Sconto                   -0,50
            |--------------------------------
            |Subtotale                   2,50
            |Sconto                     -0,50
            |TOTALE      2,00
            |
            |Contanti                    5,00
            |Resto                       3,00
            |
            |di cui IVA 10%              0,23
            |
            |             Grazie
            """.trimMargin(), t.toPlainText())
        assertTrue(t.openDrawer)
        assertEquals(TStyle.CENTER_BOLD, t.lines[0].style)
    }

    @Test
    fun surchargeAndNoChangeWithoutPayments() {
        val text = receipt(-30, emptyList(), 300).toPlainText()
        // A discount of −30 is a surcharge: it prints as a positive 0,30 under Maggiorazione
        // instead of Sconto.
        assertTrue(text, text.contains("Maggiorazione               0,30"))
        assertTrue(!text.contains("Resto"))
    }
}
