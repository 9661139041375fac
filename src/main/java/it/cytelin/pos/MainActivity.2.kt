/*
 * Shows a full-screen splash image that closes itself after two seconds, or shows sync progress
 * and its outcome and then waits for a tap. It also builds the menu destinations, with a kiosk
 * flag that removes some entries. A tap on the splash calls onDone at any time, and so does the
 * timer when not syncing.
 */
package it.cytelin.pos

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.List
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cytelin.pos.ui.PosIcons
import kotlinx.coroutines.delay

/** Tappabile e sempre chiudibile: non resta mai bloccata. */
@Composable
fun SplashScreen(syncing: Boolean = false, status: String? = null, onDone: () -> Unit) {
    // Only when not syncing is the two-second auto-close scheduled, so during sync the screen
    // stays until tapped. If syncing later turns false, the effect enters composition then and its
    // timer starts from that moment.
    if (!syncing) {
        LaunchedEffect(Unit) {
            delay(2000)
            onDone()
        }
    }
    // The clickable covers the whole screen, so a tap closes the splash in every state, including
    // while sync is still running.
    Box(
        Modifier
            .fillMaxSize()
            .clickable { onDone() },
        Alignment.TopStart,
    ) {
        Image(
            painterResource(R.drawable.splash),
            contentDescription = "Demo POS by Sample Corp",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Crop,
        )
        Text(
            "Sample Corp S.R.L.",
            color = Color(0xFFE6EBE9),
            fontSize = 13.sp,
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 20.dp, bottom = 16.dp),
        )
        // Sincronizzazione: stato in grande, con l'esito (anche errore).
        if (syncing) {
            // The angle runs linearly from 0 to 360 in 1100 ms and restarts, giving a steady spin
            // for the refresh icon.
            val giro by rememberInfiniteTransition(label = "sync").animateFloat(
                initialValue = 0f, targetValue = 360f,
                animationSpec = infiniteRepeatable(tween(1100, easing = LinearEasing)),
                label = "giro",
            )
            Column(
                Modifier.align(Alignment.BottomCenter).padding(bottom = 72.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // A null status means sync is still in progress; any non-null status is treated as
                // its final result.
                if (status == null) {
                    Icon(Icons.Filled.Refresh, null, modifier = Modifier.size(44.dp).rotate(giro), tint = Color(0xFF5CBE56))
                    Text("Sincronizzazione con il portale…", color = Color.White, fontSize = 16.sp)
                } else {
                    // Success is an exact string match, so any other text, including an error
                    // message, gets the warning icon and amber tint.
                    val ok = status == "Sincronizzazione completata"
                    Icon(
                        if (ok) Icons.Filled.Check else Icons.Filled.Warning,
                        null,
                        modifier = Modifier.size(44.dp),
                        tint = if (ok) Color(0xFF5CBE56) else Color(0xFFFFB74D),
                    )
                    Text(status, color = Color.White, fontSize = 16.sp)
                }
            }
        }
    }
}

// Modalità kiosk: nasconde vendita, tavoli, asporto e magazzino dal menu.
private val KIOSK = true

/**
 * listOfNotNull drops the null entries and keeps the order of the rest. Because KIOSK is true,
 * sale, tables, takeaway and stock are always left out whatever the flags say. For example,
 * hasTables = true and stock = true still give just documents, reports, catalog and settings.
 */
private fun destinations(hasTables: Boolean, stock: Boolean): List<Dest> = listOfNotNull(
    if (KIOSK) null else Dest("sale", "Vendita", Icons.Filled.ShoppingCart),
    if (hasTables && !KIOSK) Dest("tables", "Tavoli", PosIcons.Table) else null,
    if (hasTables && !KIOSK) Dest("takeaway", "Asporto", Icons.Filled.Person) else null,
    Dest("documents", "Documenti", PosIcons.Receipt),
    Dest("reports", "Incassi", PosIcons.Euro),
    if (stock && !KIOSK) Dest("stock", "Magazzino", PosIcons.Box) else null,
    Dest("catalog", "Archivi", Icons.Filled.List),
    Dest("settings", "Impostazioni", Icons.Filled.Settings),
)
