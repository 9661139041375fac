/*
 * Holds the kiosk's two bundled font families and picks one by weight, so Bold and heavier text
 * uses head and lighter text uses body.
 */
package it.cytelin.pos.kiosk

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import it.cytelin.pos.R

/** Famiglie di font incluse nell'app per il chiosco. */
object KioskFonts {
    /**
     * head has only Bold and ExtraBold faces, matching the weights that of() sends to it.
     */
    val head = FontFamily(
        Font(R.font.kiosk_bricolage_bold, FontWeight.Bold),
        Font(R.font.kiosk_bricolage_extrabold, FontWeight.ExtraBold),
    )

    /**
     * body has Normal, Medium and SemiBold faces; for example SemiBold (600) is below Bold (700),
     * so of() returns body for it.
     */
    val body = FontFamily(
        Font(R.font.kiosk_inter_regular, FontWeight.Normal),
        Font(R.font.kiosk_inter_medium, FontWeight.Medium),
        Font(R.font.kiosk_inter_semibold, FontWeight.SemiBold),
    )

    /** Dal Bold in su usa head, il resto body. */
    fun of(weight: FontWeight): FontFamily =
        if (weight >= FontWeight.Bold) head else body
}
