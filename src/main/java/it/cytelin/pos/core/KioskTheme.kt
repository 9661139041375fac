/*
 * Models a six-colour kiosk palette held as ARGB Longs, and supplies the colour math around it. A
 * theme round-trips as text through format and parse, slot by slot in the order shared by slots
 * and SLOT_NAMES, and withSlot edits one slot by index. luminance feeds contrast, which drives
 * readable, readableOn and the derived onDark, while checks lists the text/background pairs to
 * test. fromLogo builds a histogram of a logo's opaque pixels, picks colours with hsv and
 * hueDistance, and blends its light and dark themes with mix.
 */
package it.cytelin.pos.core

/**
 * Palette della vetrina in 6 colori.
 *
 * I colori sono Long ARGB, `0xFFRRGGBB` con l'opacità davanti.
 */
data class KioskTheme(
    /** Il colore principale. */
    val accent: Long = 0xFFCC3D1A,
    /** Il testo sul principale. */
    val onAccent: Long = 0xFFFFFFFF,
    /** Lo sfondo. */
    val ground: Long = 0xFFFBF6EF,
    /** Il testo comune. */
    val ink: Long = 0xFF1D1B19,
    /** Lo sfondo delle schede dei prodotti. */
    val card: Long = 0xFFFFFFFF,
    /** I pulsanti scuri e il carrello. */
    val dark: Long = 0xFF1D1B19,
) {
    /** Il testo sui pulsanti scuri: bianco o quasi nero, secondo il contrasto. */
    val onDark: Long get() = readableOn(dark)

    /** Il testo attenuato: [ink] con opacità `0xB3`. */
    val muted: Long get() = (ink and 0x00FFFFFFL) or 0xB3000000L

    /** Le 6 parti, nell'ordine di [SLOT_NAMES]. */
    val slots: List<Long> get() = listOf(accent, onAccent, ground, ink, card, dark)

    /** Copia con la parte [i] sostituita da [color]; ogni indice oltre 4 cambia [dark]. */
    fun withSlot(i: Int, color: Long): KioskTheme = when (i) {
        // Indices 0–4 map to slots in slots order; any other value, negative included, falls to
        // else and replaces dark.
        0 -> copy(accent = color)
        1 -> copy(onAccent = color)
        2 -> copy(ground = color)
        3 -> copy(ink = color)
        4 -> copy(card = color)
        else -> copy(dark = color)
    }

    /**
     * Each triple holds the slot index to report, then the text colour and the background it sits
     * on, ready for readable(text, back); dark has no pair here because its text colour onDark
     * comes from readableOn.
     */
    fun checks(): List<Triple<Int, Long, Long>> = listOf(
        Triple(0, onAccent, accent), // il testo sul principale
        Triple(3, ink, ground), // il testo sullo sfondo
        Triple(4, ink, card), // il testo sulle schede
    )

    /** I 6 colori come `#RRGGBB` separati da virgola: `#CC3D1A,#FFFFFF,…`. */
    fun format(): String = slots.joinToString(",") { hex(it) }

    companion object {
        /** I nomi delle 6 parti, nello stesso ordine di [slots]. */
        val SLOT_NAMES = listOf(
            "Colore principale", "Testo sul principale", "Sfondo",
            "Testo", "Schede dei prodotti", "Pulsanti scuri e carrello",
        )

        /** I temi già pronti, ciascuno col suo nome. */
        val PRESETS: List<Pair<String, KioskTheme>> = listOf(
            "Pomodoro" to KioskTheme(), // il tema di default
            "Bosco scuro" to KioskTheme(0xFF1F7A4D, 0xFFFFFFFF, 0xFF14201A, 0xFFF2F4F3, 0xFF1E2D25, 0xFFF2B233),
            "Lampone" to KioskTheme(0xFFB8336A, 0xFFFFFFFF, 0xFFFFF4F7, 0xFF3A1426, 0xFFFFFFFF, 0xFF3A1426),
            "Mare" to KioskTheme(0xFF2F5DA8, 0xFFFFFFFF, 0xFFF3F6FB, 0xFF14213D, 0xFFFFFFFF, 0xFF14213D),
        )

        /**
         * `#CC3D1A,#FFFFFF,…` → il tema. Le parti mancanti o malformate prendono il valore
         * di default.
         */
        fun parse(s: String): KioskTheme {
            // d supplies the fallback for every slot, and comma parts past the sixth are ignored;
            // "#112233,zz" gives accent 0xFF112233, and because "zz" is not hex, onAccent and the
            // other four keep their defaults.
            val d = KioskTheme()
            val c = s.split(',').map { parseHex(it) }
            return KioskTheme(
                c.getOrNull(0) ?: d.accent, c.getOrNull(1) ?: d.onAccent,
                c.getOrNull(2) ?: d.ground, c.getOrNull(3) ?: d.ink,
                c.getOrNull(4) ?: d.card, c.getOrNull(5) ?: d.dark,
            )
        }

        /** `#RRGGBB` → Long. Null sulle lunghezze sbagliate e sulle cifre che non sono esadecimali. */
        fun parseHex(s: String): Long? {
            val t = s.trim().removePrefix("#")
            // Accepts exactly six hex digits of either case after trimming and removing one
            // leading #, so " #1d1b19 " parses, while "abc" or an eight-digit ARGB value gives
            // null.
            if (t.length != 6 || !t.all { it in "0123456789abcdefABCDEF" }) return null
            // Alpha is always forced to full opacity, whatever the text held.
            return 0xFF000000L or t.toLong(16)
        }

        /** `#RRGGBB` in maiuscolo. */
        fun hex(c: Long): String =
            "#" + (c and 0x00FFFFFFL).toString(16).uppercase().padStart(6, '0')

        /** Luminanza relativa: 0.2126·R + 0.7152·G + 0.0722·B in gamma lineare. */
        fun luminance(c: Long): Double {
            fun ch(shift: Int): Double {
                // Channels are read by shifting, so the alpha byte never affects the result.
                val v = ((c shr shift) and 0xFF) / 255.0
                // The sRGB transfer curve is linear below the 0.03928 knee and a 2.4 power above
                // it; 255 maps to exactly 1.0, so white has luminance 1 and black has 0.
                return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
            }
            return 0.2126 * ch(16) + 0.7152 * ch(8) + 0.0722 * ch(0)
        }

        /** Il rapporto WCAG 2.x (1:1 a 21:1): bianco su nero fa esattamente 21. */
        fun contrast(a: Long, b: Long): Double {
            val la = luminance(a)
            val lb = luminance(b)
            // Argument order does not matter; white on black gives (1 + 0.05) / (0 + 0.05) = 21,
            // and two identical colours give 1.
            return (maxOf(la, lb) + 0.05) / (minOf(la, lb) + 0.05)
        }

        /** Leggibile: contrasto di almeno 4.5:1. */
        fun readable(text: Long, back: Long): Boolean = contrast(text, back) >= 4.5

        /**
         * Il colore del testo da mettere sopra [back]: bianco o quasi-nero, secondo quello che
         * dà più contrasto.
         */
        fun readableOn(back: Long): Long {
            val w = contrast(0xFFFFFFFF, back)
            val k = contrast(0xFF1D1B19, back)
            // A tie goes to white; 0xFF1D1B19 is the same near-black used by the default ink and
            // dark.
            return if (w >= k) 0xFFFFFFFF else 0xFF1D1B19
        }

        /**
         * Due temi, chiaro e scuro, ricavati dai pixel ARGB di un logo. I pixel opachi si
         * raggruppano per colore a 4 bit per canale; restano i gruppi con almeno l'1% dei pixel
         * opachi, dal più diffuso. Vuota se il logo non ha pixel opachi.
         */
        fun fromLogo(pixels: IntArray): List<Pair<String, KioskTheme>> {
            // Keys are the top four bits of R, G and B, so 0xFFCC3D1A falls in 0xC31; values hold
            // the pixel count and exact channel sums, making each group's colour a true average
            // rather than the bucket corner. LinkedHashMap keeps first-seen order, which the
            // stable sortedByDescending preserves among equal counts.
            val hist = LinkedHashMap<Int, IntArray>() // chiave 12 bit: count, Σr, Σg, Σb
            var total = 0
            for (px in pixels) {
                // Pixels with alpha below 128 are neither grouped nor counted in total.
                if ((px ushr 24) and 0xFF < 128) continue // salta i pixel trasparenti
                total++
                val r = (px shr 16) and 0xFF
                val g = (px shr 8) and 0xFF
                val b = px and 0xFF
                val acc = hist.getOrPut(((r shr 4) shl 8) or ((g shr 4) shl 4) or (b shr 4)) { IntArray(4) }
                acc[0]++; acc[1] += r; acc[2] += g; acc[3] += b
            }
            if (total == 0) return emptyList()
            // Integer half-up rounding of s divided by the count: a sum of 5 over 2 pixels gives
            // (10 + 2) / 4 = 3.
            fun avg(a: IntArray, s: Int) = (s * 2L + a[0]) / (a[0] * 2L) // media arrotondata
            fun vivid(c: Long): Boolean {
                val (_, s, v) = hsv(c)
                // Vivid means saturation of at least 0.30 and value between 0.25 and 0.95, which
                // excludes greys, near-blacks and the brightest tones.
                return s >= 0.30 && v in 0.25..0.95
            }
            // With 1000 opaque pixels a group needs at least 10; the list is empty when more than
            // 100 groups all fall under 1%, and the default accent below covers that case.
            val dominant = hist.values.filter { it[0] * 100 >= total } // ≥1% dei pixel opachi
                .sortedByDescending { it[0] }
                .map { (avg(it, it[1]) shl 16) or 0xFF000000L or (avg(it, it[2]) shl 8) or avg(it, it[3]) }
            // Il più diffuso tra i vistosi; altrimenti il più diffuso né troppo scuro né troppo
            // chiaro; altrimenti il principale di default.
            val accent = dominant.firstOrNull(::vivid)
                ?: dominant.firstOrNull { luminance(it) in 0.03..0.60 }
                ?: KioskTheme().accent
            // Il secondo colore: vistoso e lontano almeno 30° di tonalità dal principale.
            val second = dominant.firstOrNull { vivid(it) && hueDistance(hsv(it).first, hsv(accent).first) >= 30.0 }
            // In the light theme, ground is white moved 6% toward the accent, and ink and dark
            // share the near-black moved 15%.
            val light = KioskTheme(
                accent = accent,
                onAccent = readableOn(accent),
                ground = mix(0xFFFFFFFF, accent, 0.06),
                ink = mix(0xFF1D1B19, accent, 0.15),
                card = 0xFFFFFFFF,
                dark = mix(0xFF1D1B19, accent, 0.15),
            )
            // Only the dark theme uses second; the accent is 0° from itself, so second is always a
            // different group.
            val dark = KioskTheme(
                accent = accent,
                onAccent = readableOn(accent),
                ground = mix(0xFF111111, accent, 0.12),
                ink = 0xFFF2F4F3,
                card = mix(0xFF111111, accent, 0.22),
                // senza un secondo colore vistoso, i pulsanti scuri prendono il colore del testo
                dark = second ?: 0xFFF2F4F3,
            )
            // The order is fixed: light first, then dark.
            return listOf("Chiara" to light, "Scura" to dark)
        }

        /** Le proposte di [fromLogo] per il logo già decodificato. */
        fun schemes(logo: android.graphics.Bitmap): List<Pair<String, KioskTheme>> {
            val pixels = IntArray(logo.width * logo.height)
            logo.getPixels(pixels, 0, logo.width, 0, 0, logo.width, logo.height)
            return fromLogo(pixels)
        }

        /** Miscela lineare per canale, con opacità piena: t = 0 dà [a], t = 1 dà [b]. */
        fun mix(a: Long, b: Long, t: Double): Long {
            fun ch(shift: Int): Long {
                val x = ((a shr shift) and 0xFF).toDouble()
                val y = ((b shr shift) and 0xFF).toDouble()
                // Half-up rounding plus a clamp keep each channel in 0..255, even for t outside
                // 0..1; mix(white, black, 0.5) gives 255 − 127.5 + 0.5 = 128, i.e. 0xFF808080.
                return Math.floor(x + (y - x) * t + 0.5).toLong().coerceIn(0, 255)
            }
            // The alpha of both inputs is dropped.
            return 0xFF000000L or (ch(16) shl 16) or (ch(8) shl 8) or ch(0)
        }

        /** tonalità in gradi 0..360 e saturazione/valore in 0..1. */
        fun hsv(c: Long): Triple<Double, Double, Double> {
            val r = ((c shr 16) and 0xFF) / 255.0
            val g = ((c shr 8) and 0xFF) / 255.0
            val b = (c and 0xFF) / 255.0
            val hi = maxOf(r, g, b)
            val d = hi - minOf(r, g, b)
            val h = when {
                // Greys have no hue and get 0.
                d == 0.0 -> 0.0
                // In the red-max branch the remainder can be negative, so 6 is added: magenta
                // 0xFFFF00FF gives (0 − 1) / 1 = −1, then 5, so 300°, while pure red gives 0°.
                hi == r -> 60.0 * (((g - b) / d) % 6.0).let { if (it < 0) it + 6.0 else it }
                hi == g -> 60.0 * ((b - r) / d + 2.0)
                else -> 60.0 * ((r - g) / d + 4.0)
            }
            // Saturation is the channel range over the maximum, 0 for black; value is the maximum
            // channel.
            return Triple(h, if (hi == 0.0) 0.0 else d / hi, hi)
        }

        /** differenza tra tonalità, sull'anello dei colori. */
        private fun hueDistance(a: Double, b: Double): Double {
            val d = kotlin.math.abs(a - b)
            // Takes the shorter way round the ring: 350° and 10° are 20° apart, not 340°.
            return minOf(d, 360.0 - d)
        }
    }
}
