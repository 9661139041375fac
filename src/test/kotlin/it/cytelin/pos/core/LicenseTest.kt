/*
 * Exercises License.evaluate on a lease whose warning and read-only deadlines are 10 and 20 days
 * of server time, for several statuses and clock readings. It then checks that verify returns
 * false on bad signatures, and covers the code formatter and base64 decoder.
 */
package it.cytelin.pos.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class LicenseTest {
    private val day = License.DAY_MS
    /**
     * Only the status varies between leases; warnAt and readOnlyAt are fixed at 10 and 20 days.
     */
    private fun lease(status: String) = Lease("d", "Cassa 1", "s", "Bar", "T", "pos", status, "active", "2027-01-01",
        listOf("msg"), serverTime = 0, warnAt = 10 * day, readOnlyAt = 20 * day)

    @Test
    fun evaluationRefusesWhatItShould() {
        assertEquals(LicenseLevel.NOT_ACTIVATED, License.evaluate(null, 0, 0).level)
        assertEquals(LicenseLevel.OK, License.evaluate(lease("ok"), 5 * day, 4 * day).level)
        // revoked, replaced, pending and unknown states are read-only even inside the deadlines
        for (s in listOf("revoked", "replaced", "pending", "??"))
            assertEquals(s, LicenseLevel.READ_ONLY, License.evaluate(lease(s), day, day).level)
        // The offline span is the first reading minus the second: 12 − 2 = 10 days, quoted in the
        // warning title.
        val warn = License.evaluate(lease("ok"), 12 * day, 2 * day)
        assertEquals(LicenseLevel.WARNING to "Nessun collegamento da 10 giorni", warn.level to warn.title)
        val off = License.evaluate(lease("warning"), 20 * day, 2 * day + 1)
        // Worked: 20 days minus (2 days + 1 ms) floors to 17 offline days, while reaching the
        // 20-day mark already makes the lease read-only.
        assertEquals(LicenseLevel.READ_ONLY to 17, off.level to off.offlineDays)
        // a device clock set back does not move the deadlines away
        assertEquals(25 * day, License.effectiveNow(day, 25 * day, 3 * day))
    }

    @Test
    fun signatureCheckRejectsMalformedOrForeignInput() {
        val payload = "{\"status\":\"ok\"}".toByteArray()
        // A signature of the wrong length and one of the right length that does not match must
        // both give false rather than throw.
        assertFalse(License.verify(payload, ByteArray(63), ByteArray(32)))
        assertFalse(License.verify(payload, ByteArray(64), ByteArray(32)))
        // The code is upper-cased and cut to three groups of four, so the trailing fragment is
        // dropped.
        assertEquals("ABCD-EFGH-IJKL", License.formatCode("abcd-efgh-ijkl-m"))
        assertEquals("Man", String(License.base64("TWFu")))
    }
}
