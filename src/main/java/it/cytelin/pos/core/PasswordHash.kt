package it.cytelin.pos.core

/**
 * Hashing delle password di accesso. Sopra [pbkdf2] costruisce lo schema "h2"; lo schema "h1"
 * (un solo SHA-256 salato, [sha256]) si verifica ancora ma non si scrive più.
 */
object PasswordHash {
    private const val PREFIX = "h2:"
    private const val OLD_PREFIX = "h1:"
    private const val ROUNDS = 100_000

    fun isHashed(stored: String): Boolean = stored.startsWith(PREFIX) || stored.startsWith(OLD_PREFIX)

    /** Genera un hash "h2:" con il sale dato (di default casuale). */
    fun hash(password: String, salt: String = randomBytes(16).toHex()): String {
        return PREFIX + salt + ":" + stretched(salt, password)
    }

    /**
     * Verifica una password inserita. Supporta dati legacy in chiaro.
     */
    fun matches(stored: String, input: String): Boolean {
        if (stored.isEmpty()) return false
        if (!isHashed(stored)) return sameBytes(stored.encodeToByteArray(), input.encodeToByteArray())
        // I due prefissi hanno la stessa lunghezza.
        val rest = stored.substring(PREFIX.length)
        val parts = rest.split(':')
        if (parts.size != 2) return false
        val expected = if (stored.startsWith(PREFIX)) stretched(parts[0], input) else digest(parts[0], input)
        return sameBytes(parts[1].encodeToByteArray(), expected.encodeToByteArray())
    }

    private fun digest(salt: String, password: String): String = sha256((salt + password).encodeToByteArray()).toHex()

    private fun stretched(salt: String, password: String): String = pbkdf2(password, salt.encodeToByteArray(), ROUNDS).toHex()

    /** Confronto in tempo costante. */
    private fun sameBytes(a: ByteArray, b: ByteArray): Boolean {
        if (a.size != b.size) return false
        var diff = 0
        for (i in a.indices) diff = diff or (a[i].toInt() xor b[i].toInt())
        return diff == 0
    }

    private fun ByteArray.toHex(): String {
        val sb = StringBuilder(size * 2)
        for (b in this) {
            val v = b.toInt() and 0xFF
            sb.append(HEX[v shr 4]).append(HEX[v and 0x0F])
        }
        return sb.toString()
    }

    private const val HEX = "0123456789abcdef"
}
