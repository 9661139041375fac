package it.cytelin.pos.core

/**
 * Hashing delle password di accesso. Sopra [sha256] costruisce lo schema "h1".
 */
object PasswordHash {
    private const val PREFIX = "h1:"

    fun isHashed(stored: String): Boolean = stored.startsWith(PREFIX)

    /** Genera un hash "h1:" con il sale dato (di default casuale). */
    fun hash(password: String, salt: String = randomBytes(16).toHex()): String {
        return PREFIX + salt + ":" + digest(salt, password)
    }

    /**
     * Verifica una password inserita. Supporta dati legacy in chiaro.
     */
    fun matches(stored: String, input: String): Boolean {
        if (stored.isEmpty()) return false
        if (!isHashed(stored)) return sameBytes(stored.encodeToByteArray(), input.encodeToByteArray())
        val rest = stored.removePrefix(PREFIX)
        val parts = rest.split(':')
        if (parts.size != 2) return false
        return sameBytes(parts[1].encodeToByteArray(), digest(parts[0], input).encodeToByteArray())
    }

    private fun digest(salt: String, password: String): String = sha256((salt + password).encodeToByteArray()).toHex()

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
