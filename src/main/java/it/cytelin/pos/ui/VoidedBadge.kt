/*
 * Draws the fixed uppercase text in bold 11sp with small padding, coloured with the scheme's
 * onError so it reads on an error-coloured background. The caller supplies that background, as
 * ReceiptItemContent does with a Surface.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Etichetta mostrata sui documenti annullati. */
@Composable
internal fun VoidedBadge(cs: ColorScheme) {
    Text(
        "ANNULLATO",
        Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = cs.onError,
        fontSize = 11.sp,
        fontWeight = FontWeight.Bold,
    )
}
