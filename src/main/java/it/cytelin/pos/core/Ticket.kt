/*
 * Builds a receipt as styled rows through chainable calls, each appending to lines and returning
 * the same Ticket, then renders it as a plain-text preview or ESC/POS bytes. Text is wrapped to
 * fit when it is added, so the renderers only align and style rows. openDrawer and cut are read
 * only by toEscPos.
 */
package it.cytelin.pos.core

class Ticket(val width: Int) {

    val lines = mutableListOf<TLine>()
    var openDrawer = false
    var cut = true

    fun text(s: String, style: TStyle = TStyle.NORMAL): Ticket {
        // Big styles get half the columns: width 32 wraps a BIG row at 16.
        val cols = if (style == TStyle.BIG || style == TStyle.CENTER_BIG) width / 2 else width
        // An empty string still adds one styled blank row.
        if (s.isEmpty()) {
            lines += TLine("", style)
        } else {
            wrap(s, cols).forEach { lines += TLine(it, style) }
        }
        return this
    }

    /**
     * Greedy wrap: words join with one space until the next would pass w, and the leading indent
     * stays only on the first row, when the first word fits beside it. With w 10, "  hello world
     * foo" gives "  hello" and "world foo".
     */
    private fun wrap(s: String, w: Int): List<String> {
        val out = mutableListOf<String>()
        val indent = s.takeWhile { it == ' ' }
        var cur = StringBuilder()
        for (word in s.trimStart().split(' ')) {
            var t = word
            // An overlong word flushes the current row, then splits into w-sized chunks: with w 4,
            // "abcdefghij" emits "abcd" and "efgh" and keeps "ij".
            while (t.length > w) {
                if (cur.isNotEmpty()) { out += cur.toString(); cur = StringBuilder() }
                out += t.take(w); t = t.drop(w)
            }
            val pre = if (cur.isEmpty()) (if (out.isEmpty()) indent else "") else " "
            if (cur.length + pre.length + t.length > w) { if (cur.isNotEmpty()) out += cur.toString(); cur = StringBuilder(t) }
            else { cur.append(pre).append(t) }
        }
        // Returns at least one row, even for empty input.
        if (cur.isNotEmpty() || out.isEmpty()) out += cur.toString()
        return out
    }

    fun barcode(code: String): Ticket {
        // Keeps CODE39's ASCII letters and digits only, uppercased: "ab-12" becomes "AB12".
        lines += TLine(code.uppercase().filter { it in 'A'..'Z' || it in '0'..'9' }, TStyle.BARCODE)
        return this
    }

    val hasBarcode: Boolean
        get() = lines.any { it.style == TStyle.BARCODE }

    /**
     * Copy without BARCODE rows, keeping both flags; the original is unchanged.
     */
    fun withoutBarcodes(): Ticket =
        Ticket(width).also {
            it.lines += lines.filter { l -> l.style != TStyle.BARCODE }
            it.openDrawer = openDrawer
            it.cut = cut
        }

    fun center(s: String, big: Boolean = false, bold: Boolean = false): Ticket =
        text(s, if (big) TStyle.CENTER_BIG else if (bold) TStyle.CENTER_BOLD else TStyle.CENTER)

    fun blank(): Ticket { lines += TLine(""); return this }

    fun sep(c: Char = '-'): Ticket { lines += TLine(c.toString().repeat(width)); return this }

    fun pair(left: String, right: String, style: TStyle = TStyle.NORMAL): Ticket {
        val cols = if (style == TStyle.BIG) width / 2 else width
        var l = left
        // Left is cut so at least one space always separates it from right: at width 32 with right
        // "12.50", left keeps at most 26 characters.
        val max = (cols - right.length - 1).coerceAtLeast(0)
        if (l.length > max) l = l.take(max)
        val pad = (cols - l.length - right.length).coerceAtLeast(1)
        lines += TLine(l + " ".repeat(pad) + right, style)
        return this
    }

    /** Anteprima testuale (proporzionale per i BIG). Emulazione barcode compatta. */
    fun toPlainText(): String =
        lines.joinToString("\n") { l: TLine ->
            when (l.style) {
                TStyle.BARCODE -> {
                    // The preview shows a barcode as its code between bar marks, centred.
                    val bar = "||| ${l.text} |||"
                    " ".repeat(((width - bar.length) / 2).coerceAtLeast(0)) + bar
                }
                // Centring pads the left with half the spare columns, rounded down: 10 characters
                // at width 32 get 11 spaces.
                TStyle.CENTER, TStyle.CENTER_BOLD, TStyle.CENTER_BIG ->
                    " ".repeat(((width - l.text.length) / 2).coerceAtLeast(0)) + l.text
                else -> l.text
            }
        }

    fun toEscPos(): ByteArray {
        val b = ByteBuilder()
        b.writeAll(0x1B, 0x40) // ESC @ init
        for (l in lines) {
            if (l.style == TStyle.BARCODE) {
                b.writeAll(
                    0x1B, 0x61, 1,          // allinea centro
                    0x1D, 0x68, 80,         // altezza barcode
                    0x1D, 0x77, 2,          // larghezza
                    0x1D, 0x48, 0,          // niente leggibile caratteri
                )
                b.writeAll(0x1D, 0x6B, 0x04)       // CODE39, terminato da NUL
                // Barcode text skips toAscii and is encoded as-is.
                b.write(l.text.toByteArray())
                b.writeAll(0x00, 0x0A)             // NUL terminatore + LF
                continue
            }
            val align = if (l.style == TStyle.CENTER || l.style == TStyle.CENTER_BOLD
                || l.style == TStyle.CENTER_BIG) 1 else 0
            val big = l.style == TStyle.BIG || l.style == TStyle.CENTER_BIG
            val bold = l.style == TStyle.BOLD || l.style == TStyle.CENTER_BOLD || big
            // All three settings are written for every row, so no style carries over from the row
            // before.
            b.writeAll(0x1B, 0x61, align)
            b.writeAll(0x1B, 0x45, if (bold) 1 else 0)
            b.writeAll(0x1D, 0x21, if (big) 0x11 else 0x00)
            b.write(toAscii(l.text).toByteArray())
            b.writeAll(0x0A)
        }
        // Alignment, bold and size return to zero before the final feeds, cut and drawer pulse.
        b.writeAll(0x1B, 0x61, 0, 0x1B, 0x45, 0, 0x1D, 0x21, 0)
        repeat(4) { b.writeAll(0x0A) }
        if (cut) b.writeAll(0x1D, 0x56, 0x42, 0x00) // GS V 66 0: feed + taglio
        if (openDrawer) b.write(drawerKick())
        return b.toByteArray()
    }

    private fun ByteBuilder.writeAll(vararg bytes: Int) = bytes.forEach { write(it) }

    companion object {
        /** Impulso di apertura cassetto (ESC p), pin 2, ~50 ms. */
        fun drawerKick(): ByteArray = byteArrayOf(0x1B, 0x70, 0x00, 0x19, 0xFA.toByte())

        fun toAscii(s: String): String {
            // € and × are replaced first; after nfd, combining marks U+0300–U+036F are dropped and
            // anything outside printable ASCII, tabs included, becomes '?'.
            val n = nfd(s.replace("€", "EUR").replace("×", "x"))
            return buildString(n.length) {
                for (ch in n) {
                    if (ch.code in 0x0300..0x036F) continue
                    append(if (ch.code in 0x20..0x7E) ch else '?')
                }
            }
        }
    }
}
