/*
 * Android/JVM implementations of the platform helpers that Money and PasswordHash call:
 * Italian-locale three-decimal formatting, ASCII encoding, SHA-256, random bytes, PBKDF2 and
 * Ed25519 verification. It also formats and parses dates, each helper a stateless wrapper over a
 * JDK or BouncyCastle call.
 */
package it.cytelin.pos.core

import java.security.MessageDigest
import java.security.SecureRandom
import java.text.Normalizer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import org.bouncycastle.math.ec.rfc8032.Ed25519

/**
 * Locale.ITALY gives a comma separator, e.g. 1.5 → "1,500", which formatQty trims to "1,5".
 */
fun format3(q: Double): String = String.format(Locale.ITALY, "%.3f", q)

/** Decomposizione canonica NFD tramite java.text.Normalizer. */
fun nfd(s: String): String = Normalizer.normalize(s, Normalizer.Form.NFD)

/** Codifica ASCII (US-ASCII: i non‑ASCII diventano '?'). */
fun asciiBytes(s: String): ByteArray = s.toByteArray(Charsets.US_ASCII)
fun asciiString(b: ByteArray): String = String(b, Charsets.US_ASCII)

fun sha256(b: ByteArray): ByteArray = MessageDigest.getInstance("SHA-256").digest(b)
/**
 * PasswordHash hex-encodes 16 of these bytes as its default salt.
 */
fun randomBytes(n: Int): ByteArray = ByteArray(n).also { SecureRandom().nextBytes(it) }

/** PBKDF2 (HMAC-SHA1, disponibile da Android 21), chiave di 256 bit. */
fun pbkdf2(password: String, salt: ByteArray, rounds: Int): ByteArray =
    SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(PBEKeySpec(password.toCharArray(), salt, rounds, 256)).encoded

fun ed25519Verify(signature: ByteArray, publicKey: ByteArray, message: ByteArray): Boolean =
    Ed25519.verify(signature, 0, publicKey, 0, message, 0, message.size)

fun formatDayIt(ms: Long): String = SimpleDateFormat("dd/MM/yyyy", Locale.ITALY).format(Date(ms))

/** "yyyy-MM-dd'T'HH:mm:ss" (in UTC) → epoch ms UTC; 0 se non parsabile. */
fun parseIsoUtc(s: String): Long {
    // Any parsing exception yields 0, so callers must treat 0 as unparsable.
    return try {
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
            // Forces the text to be read as UTC, whatever the device zone.
            timeZone = TimeZone.getTimeZone("UTC")
        }.parse(s)!!.time
    } catch (e: Throwable) { 0 }
}
