/*
 * Builds a menu screen as a vertical column: a title, one tappable row per destination, and a
 * footer row with logo and version text. It holds no state; each destination row passes its route
 * to onNavigate and the footer calls onLogout, so the caller decides what every tap does.
 */
package it.cytelin.pos

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

@Composable
private fun MoreScreen(
    moreSubtitle: String,
    moreItems: List<Dest>,
    onLogout: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    Column(Modifier.fillMaxSize().padding(vertical = 8.dp)) {
        Text(
            moreSubtitle,
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            style = MaterialTheme.typography.titleLarge,
        )
        // An empty moreItems list renders no rows or dividers, leaving only the title and footer.
        moreItems.forEach { dest ->
            Row(
                Modifier.fillMaxWidth()
                    .clickable { onNavigate(dest.route) }
                    .padding(horizontal = 16.dp, vertical = 16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The icon has a null description because the label text beside it already names
                // the entry.
                Icon(dest.icon, contentDescription = null)
                Text(dest.label, style = MaterialTheme.typography.titleMedium)
            }
            // Every row gets a divider, the last one included, so a divider always sits above the
            // footer.
            HorizontalDivider(color = MaterialTheme.colorScheme.surfaceVariant)
        }
        Row(
            modifier = Modifier.clickable { onLogout() }.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Image(
                painter = painterResource(R.drawable.esys_logo),
                contentDescription = "Acme",
                modifier = Modifier.width(32.dp),
            )
            Text(
                "Versione 0.8.3",
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
