/*
 * Draws a side navigation rail: a scrolling column of destination items sits above a footer
 * holding the logo and a version label. The caller supplies the destinations, the current route,
 * the navigation callback and the sizing values, so the rail keeps no state of its own apart from
 * its scroll position. Tapping an item calls onNavigate with that destination, and tapping the
 * footer calls sideRailModelClick with the model.
 */
package it.cytelin.pos

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cytelin.pos.ui.PosViewModel
import kotlin.ranges.coerceAtLeast

// Body of the side rail, which lays out the navigation items and the footer.
@Composable
private fun NavRailLayout(
    sizeKey: String,
    model: PosViewModel,
    scheme: ColorScheme,
    textSize: Int,
    /** Destinazioni mostrate nel rail. */
    destinations: List<Dest>,
    selectedRoute: String?,
    onNavigate: (Dest) -> Unit,
    expanded: Boolean,
    itemWidth: Int,
    iconSize: Int
) {
    // The weighted inner column takes the height the footer leaves free and scrolls on its own, so
    // the logo and version stay below the list however many destinations there are.
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        // A sizeKey of "s" tightens the gap between items to 2dp; any other key uses 6dp.
        Column(
            modifier = Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(if (sizeKey == "s") 2.dp else 6.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // An item is highlighted only when its route equals selectedRoute exactly, so a route
            // that matches no destination leaves every item plain.
            destinations.forEach { d ->
                val sel = selectedRoute == d.route
                // Padding applied after clickable lies inside the touch area, so the whole padded
                // row responds to taps. Expanded items use less vertical padding because the label
                // beneath adds height.
                Column(
                    modifier = Modifier.fillMaxWidth().clickable { onNavigate(d) }.padding(vertical = if (expanded) 4.dp else 6.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Indicatore "pillola" larga la badge, con l'icona CENTRATA.
                    Box(
                        modifier = Modifier
                            .width(itemWidth.dp)
                            .height((iconSize + 8).dp)
                            .clip(RoundedCornerShape(50))
                            .background(if (sel) scheme.secondaryContainer else Color.Transparent),
                        contentAlignment = Alignment.Center
                    ) {
                        // The pill is iconSize + 8 high, for example 32dp for a 24dp icon, and a
                        // 50 percent corner radius gives it fully round ends.
                        Icon(d.icon, d.label, Modifier.size(iconSize.dp),
                            tint = if (sel) scheme.onSecondaryContainer else scheme.onSurfaceVariant)
                    }
                    // A collapsed rail shows icons only, and the label doubles as the icon's
                    // content description.
                    if (expanded) {
                        Text(d.label, fontSize = textSize.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            fontWeight = if (sel) FontWeight.Bold else FontWeight.Normal,
                            color = if (sel) scheme.onSurface else scheme.onSurfaceVariant,
                            modifier = Modifier.padding(top = 2.dp))
                    }
                }
            }
        }
        // In fondo al rail: logo ESys POS e versione.
        Column(
            modifier = Modifier.clickable { sideRailModelClick(model) }.padding(horizontal = 4.dp, vertical = 4.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The title shows only when the rail is expanded, while the logo is always drawn,
            // iconSize + 12 wide.
            if (expanded) Text("ESys POS", fontSize = (textSize - 1).sp, fontWeight = FontWeight.Bold, maxLines = 1)
            Image(
                painter = painterResource(R.drawable.esys_logo),
                contentDescription = "ESys POS: sincronizza",
                modifier = Modifier.width((iconSize + 12).dp).padding(top = 2.dp, bottom = 2.dp)
            )
        }
        // The font size is kept at 8sp or more: a textSize of 8 gives 7, which is raised to 8.
        Text("v0.8.3", fontSize = (textSize - 1).coerceAtLeast(8).sp, color = scheme.onSurfaceVariant, maxLines = 1, modifier = Modifier.padding(bottom = 8.dp))
    }
}
