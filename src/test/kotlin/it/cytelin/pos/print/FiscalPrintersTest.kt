package it.cytelin.pos.print

import it.cytelin.pos.core.CustomProto
import it.cytelin.pos.core.FiscalDoc
import it.cytelin.pos.core.FiscalItem
import it.cytelin.pos.core.FiscalPay
import it.cytelin.pos.core.FiscalSubtotal
import it.cytelin.pos.core.Ticket
import java.net.Socket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.CustomPrinter
import stubs.EditRegister
import stubs.EpsonPrinter
import stubs.TicketPrinter

/** Each fiscal driver against its stand-in: a receipt, a Z report, a refused command. */
class FiscalPrintersTest {
    // 2 × 3,50 with 0,50 off, a 2,00 item, 0,30 off at subtotal: 8,20 to pay
    private val items = listOf(
        FiscalItem("Caffè macchiato", 2.0, 350, 1, adjustmentCents = 50, vatRate = 10.0),
        FiscalItem("Acqua", 1.0, 200, 2, vatRate = 22.0),
        FiscalSubtotal(30),
    )
    private fun doc(paid: Long) = FiscalDoc(items, listOf(FiscalPay("Contanti", 0, 1, paid)), footer = listOf("Grazie"))

    @Test
    fun epsonReceiptZReportAndRefusals() = runBlocking {
        val fp = EpsonPrinter().start()
        try {
            val dev = EpsonDevice("127.0.0.1", fp.port)
            val r = dev.receipt(doc(1000)).getOrThrow()
            assertTrue(r.error, r.ok)
            assertEquals("1" to "1", r.receiptNumber to r.zNumber)
            assertEquals(820L, fp.receipts[1 to 1])
            // an unpaid receipt and a void of a document never issued are refused
            assertFalse(dev.receipt(doc(500)).getOrThrow().ok)
            assertFalse(dev.voidReceipt(1, 7, "18122026", "99MEY000001").getOrThrow().ok)
            assertTrue(dev.voidReceipt(1, 1, "18122026", "99MEY000001").getOrThrow().ok)
            assertEquals("1", dev.zReport().getOrThrow().zNumber)
            assertEquals(1, fp.lastZ)
            fp.paperOut = true
            val out = dev.nonFiscal(Ticket(46).text("PRECONTO")).getOrThrow()
            assertEquals(false to "carta esaurita", out.ok to out.error)
        } finally { fp.stop() }
    }

    @Test
    fun customReceiptZReportAndNackedPayment() = runBlocking {
        val fp = CustomPrinter().apply { start() }
        try {
            val dev = CustomFiscalPrinter("127.0.0.1", fp.port)
            val r = dev.receipt(doc(1000)).getOrThrow()
            assertTrue(r.error, r.ok)
            // the subtotal discount went out per VAT rate read from the printer
            assertEquals(listOf(820L), fp.receipts)
            assertEquals("1" to "1", r.receiptNumber to r.zNumber)
            // paid short: the close is refused (ERR25) and the document is cancelled
            val short = dev.receipt(doc(500)).getOrThrow()
            assertEquals(false to "pagamento incompleto", short.ok to short.error)
            assertEquals(1, fp.receiptNo)
            // a receipt cut off halfway left its document open; a display update that follows
            // doesn't vouch for the printer, so the Z still clears the document first
            Socket("127.0.0.1", fp.port).use {
                it.getOutputStream().write(CustomProto.frame(0, CustomProto.receiptCommands(doc(1000)) { "01" }.first()))
                it.getInputStream().read()
            }
            assertTrue(dev.display("Totale", "8,20").getOrThrow().ok)
            assertEquals("1", dev.zReport().getOrThrow().zNumber)
            assertTrue(dev.nonFiscal(Ticket(42).center("COMANDA", big = true)).getOrThrow().ok)
            assertEquals("COMANDA", fp.printed.single().trim())
        } finally { fp.stop() }
    }

    @Test
    fun editReceiptWithFooterReferenceAndZReport() = runBlocking {
        val reg = EditRegister(txFooter = true).apply { start() }
        try {
            val dev = EditFiscalPrinter("127.0.0.1", reg.port, txFooter = true)
            val r = dev.receipt(doc(1000)).getOrThrow()
            assertTrue(r.ok)
            assertEquals("1" to "1", r.receiptNumber to r.zNumber)
            assertEquals(listOf(820L), reg.receipts)
            assertEquals(1, reg.footerAcks)
            assertTrue(dev.zReport().getOrThrow().ok)
            Thread.sleep(100)
            assertEquals(0 to 1, reg.receiptNo to reg.lastZ)
            // voids are refused by the driver: they are done on the register's keyboard
            assertFalse(dev.voidReceipt(1, 1, "18122026", "").getOrThrow().ok)
        } finally { reg.stop() }
    }

    @Test
    fun editWaitsWhileTheRegisterHoldsXoff() = runBlocking {
        val reg = EditRegister().apply { start() }
        try {
            reg.paperOut()
            Thread { Thread.sleep(700); reg.refill() }.start()
            val t0 = System.currentTimeMillis()
            assertTrue(EditFiscalPrinter("127.0.0.1", reg.port).receipt(doc(1000)).getOrThrow().ok)
            assertTrue(System.currentTimeMillis() - t0 >= 600)
            assertEquals(listOf(820L), reg.receipts)
        } finally { reg.stop() }
    }

    @Test
    fun ticketReachesTheNetworkPrinterAsEscPos() = runBlocking {
        val p = TicketPrinter().apply { start() }
        try {
            val bytes = Ticket(32).center("TAVOLO 4", big = true).pair("2 x Pizza", "").toEscPos()
            assertTrue(PrinterClient.send("127.0.0.1", p.port, bytes).isSuccess)
            Thread.sleep(200)
            assertEquals(bytes.toList(), p.jobs.single().toList())
        } finally { p.stop() }
    }
}
