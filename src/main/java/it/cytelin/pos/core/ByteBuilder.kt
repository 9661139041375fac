/*
 * Collects bytes in an array that doubles from 256 when full; toByteArray copies out only the
 * written bytes.
 */
package it.cytelin.pos.core

/** Byte builder mini. */
class ByteBuilder {
    private var buf = ByteArray(256); private var size = 0
    fun write(b: Int) { if (size == buf.size) buf = buf.copyOf(buf.size * 2); buf[size++] = b.toByte() }
    fun write(bytes: ByteArray) { for (x in bytes) write(x.toInt()) }
    fun toByteArray() = buf.copyOf(size)
}
