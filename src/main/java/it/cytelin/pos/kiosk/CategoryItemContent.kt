/*
 * Draws one tappable category tile of a lazy list, picking the category from items by index. It
 * remembers a MenuCategoryAction for the category and lays out a rounded column holding
 * ProductTile, a spacer and the name. A tile is active when its id equals selected, and that swaps
 * both its background and its text colour.
 */
package it.cytelin.pos.kiosk

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.cytelin.pos.data.Category

internal class CategoryItemContent(private val items: List<Category>, private val selected: String, private val c: KColors, private val vm: KioskViewModel) {
  @Composable
  operator fun invoke(it: LazyItemScope, index: Int) {
      // index must lie inside items, or this lookup throws.
      val category = items[index]
      val active = category.id == selected
      // The stored tap action is rebuilt only when vm is a different instance or category differs,
      // so recompositions with the same pair reuse one action object.
      val onTap = remember(vm, category) { MenuCategoryAction(vm, category) }
      Column(modifier = Modifier.width(width = 150.dp).height(height = 172.dp)
        .clip(shape = RoundedCornerShape(size = 32.dp))
        .background(color = if (active) c.dark else c.card).clickable(role = Role.Button, onClick = onTap)
        .padding(all = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        ProductTile(category.name, category.color, Modifier.size(size = 88.dp).clip(shape = CircleShape), 44, category.image, 88)
        Spacer(modifier = Modifier.height(height = 10.dp))
        KText(category.name, 25, if (active) c.onDark else c.ink, Modifier, FontWeight.SemiBold, null, 1, TextAlign.Center)
      }
  }
}
