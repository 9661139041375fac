package it.cytelin.pos.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordHashTest {
    @Test
    fun hashedLegacyAndMalformedPasswords() {
        val h = PasswordHash.hash("1234", salt = "ab")
        assertEquals("h1:ab:" + "ab1234".let { s -> sha256(s.toByteArray()).joinToString("") { "%02x".format(it) } }, h)
        assertTrue(PasswordHash.matches(h, "1234"))
        assertFalse(PasswordHash.matches(h, "12345"))
        // stored in clear by older versions; an empty stored password opens nothing
        assertTrue(PasswordHash.matches("segreto", "segreto"))
        assertFalse(PasswordHash.matches("", ""))
        assertFalse(PasswordHash.matches("h1:broken", "broken"))
    }
}
