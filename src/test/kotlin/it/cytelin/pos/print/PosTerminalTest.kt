/*
 * Runs PosTerminal against an EcrTerminal stub on a local port. The config is built from a
 * settings lookup, and pay returns a PosOutcome, with progress text passed to a callback. One test
 * pays 1 250 cents approved, then 990 cents declined by the stub. The other checks that nothing is
 * sent without a listening terminal, with a zero amount, or with incomplete settings.
 */
package it.cytelin.pos.print

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.EcrTerminal

class PosTerminalTest {
    @Test
    fun cardPaymentApprovedOrDeclinedByTheTerminal() = runBlocking {
        val t = EcrTerminal().apply { start() }
        try {
            val cfg = mapOf("pos_ip" to "127.0.0.1", "pos_port" to "${t.port}", "pos_tid" to "12345678")
                .let { s -> PosTerminal.config { s[it].orEmpty() } }!!
            val progress = mutableListOf<String>()
            val ok = PosTerminal(cfg).pay(1250) { progress += it } as PosOutcome.Done
            assertTrue(ok.result.approved)
            assertEquals("contactless", ok.result.readModeName)
            assertEquals("Pagamento approvato · Carta di credito ****7890 AUT A00001 STAN 1", ok.result.summary)
            assertEquals(listOf("INSERIRE CARTA"), progress)
            // Adding 990 to the stub's declined set makes it refuse that amount. The approved list
            // therefore still holds only 1 250.
            t.declined += 990L
            val no = PosTerminal(cfg).pay(990) as PosOutcome.Done
            assertFalse(no.result.approved)
            assertEquals("Pagamento rifiutato: TRANSAZIONE RIFIUTATA", no.result.summary)
            assertEquals(listOf(1250L), t.approved)
        } finally { t.stop() }
    }

    @Test
    fun nothingIsChargedWithoutATerminalOrAValidAmount() = runBlocking {
        val t = EcrTerminal().apply { start() }
        val port = t.port
        // The stub is stopped first, so nothing listens on the port and pay must return NotSent. A
        // zero amount gives NotSent as well.
        t.stop()
        assertTrue(PosTerminal(PosConfig("127.0.0.1", port)).pay(500) is PosOutcome.NotSent)
        assertTrue(PosTerminal(PosConfig("127.0.0.1", port)).pay(0) is PosOutcome.NotSent)
        // With only pos_ip set, the port and tid read as empty and config returns null.
        assertEquals(null, PosTerminal.config { if (it == "pos_ip") "127.0.0.1" else "" })
    }
}
