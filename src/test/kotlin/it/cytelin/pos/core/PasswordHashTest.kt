package it.cytelin.pos.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class PasswordHashTest {
    @Test
    fun hashedLegacyAndMalformedPasswords() {
        // stretched with PBKDF2, not one salted SHA-256 round
        val h = PasswordHash.hash("1234", salt = "ab")
        assertEquals("h2:ab:" + pbkdf2("1234", "ab".toByteArray(), 100_000).joinToString("") { "%02x".format(it) }, h)
        assertTrue(PasswordHash.matches(h, "1234"))
        assertFalse(PasswordHash.matches(h, "12345"))
        // a hash stored by older versions still opens
        val old = "h1:ab:" + "ab1234".let { s -> sha256(s.toByteArray()).joinToString("") { "%02x".format(it) } }
        assertTrue(PasswordHash.matches(old, "1234"))
        assertFalse(PasswordHash.matches(old, "12345"))
        // stored in clear by older versions; an empty stored password opens nothing
        assertTrue(PasswordHash.matches("segreto", "segreto"))
        assertFalse(PasswordHash.matches("", ""))
        assertFalse(PasswordHash.matches("h1:broken", "broken"))
    }
}
