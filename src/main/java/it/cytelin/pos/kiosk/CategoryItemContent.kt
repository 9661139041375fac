/*
 * Draws one tappable category tile of a lazy list, picking the category from items by index. It
 * first decides whether it may skip, by merging the caller's change bits with the composer's own
 * comparison of it and index. When it must draw, it remembers a CategoryTapAction for the category
 * and lays out a rounded column holding ProductTile, a spacer and the name. A tile is active when
 * its id equals selected, and that swaps both its background and its text colour.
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
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import it.cytelin.pos.data.Category
import kotlin.jvm.functions.Function4

internal class CategoryItemContent(private val items: List<Category>, private val selected: String, private val c: KColors, private val vm: KioskViewModel) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
  override operator fun invoke(it: LazyItemScope, index: Int, composer: Composer, changed: Int) {
    sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
    var dirty = changed
    // When the caller left the two low bits of changed unset, the composer compares it itself:
    // 0b0100 marks it changed and 0b0010 unchanged; index gets the same treatment in bits 4 and 5.
    if (changed and 0b0110 == 0) dirty = dirty or 
      if (composer.changed(it)) 0b0100 else 0b0010
    if (changed and 0b00110000 == 0) dirty = dirty or 
      if (composer.changed(index)) 0b00100000 else 0b00010000
    // Skip only when both arguments are known to be unchanged and the composer allows skipping
    if (dirty and 0b10010011 != 0b10010010 || !composer.skipping) {
      // Worked case: changed = 0 with both arguments equal gives dirty = 0b00010010, which still
      // masks to 0b00010010 rather than 0b10010010, so the tile redraws; bit 0b10000000 can only
      // come from changed.
      if (isTraceInProgress()) {
        traceEventStart(-632812321, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
      }
      // index must lie inside items, or this lookup throws.
      val category = items[index]
      composer.startReplaceGroup(293272628)
      sourceInformation(composer, "C*440@22326L34,437@22097L786:KioskCustomer.kt#8byoy4")
      val active = category.id == selected
      sourceInformationMarkerStart(composer, -267626193, "CC(remember):KioskCustomer.kt#9igjgp")
      // The stored tap action is rebuilt only when vm is a different instance or category differs,
      // so recompositions with the same pair reuse one action object.
      val invalid = composer.changedInstance(vm) or composer.changed(category)
      var onTap = composer.rememberedValue()
      if (invalid || onTap === Composer.Empty) {
        onTap = CategoryTapAction(vm, category)
        composer.updateRememberedValue(onTap)
      }
      sourceInformationMarkerEnd(composer)
      Column(modifier = Modifier.width(width = 150.dp).height(height = 172.dp)
        .clip(shape = RoundedCornerShape(size = 32.dp))
        .background(color = if (active) c.dark else c.card).clickable(role = Role.Button, onClick = onTap as () -> Unit)
        .padding(all = 10.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
        ProductTile(category.name, category.color, Modifier.size(size = 88.dp).clip(shape = CircleShape), 44, category.image, 88, composer, 199680, 0)
        Spacer(modifier = Modifier.height(height = 10.dp))
        KText(category.name, 25, if (active) c.onDark else c.ink, null, FontWeight.SemiBold, null, 1, TextAlign.Center, composer, 1597488, 40)
      }
      composer.endReplaceGroup()
      if (isTraceInProgress()) {
        traceEventEnd()
      }
    } else {
      composer.skipToGroupEnd()
    }
  }
}
