/*
 * Draws one receipt row in a lazy list. It takes the ReceiptLine at the given index and shows its
 * quantity, description and line total in a horizontal row that fills the width, with 12dp
 * horizontal and 6dp vertical padding. The row is built directly as a layout node: a row measure
 * policy is computed, a node is created or reused and configured, and then the three Text children
 * are emitted inside it. All three texts use the colour scheme's onSurfaceVariant colour.
 */
package it.cytelin.pos.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.RowScopeInstance
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.rowMeasurePolicy
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Applier
import androidx.compose.runtime.Composer
import androidx.compose.runtime.CompositionLocalMap
import androidx.compose.runtime.Updater
import androidx.compose.runtime.invalidApplier
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.materializeModifier
import androidx.compose.ui.node.ComposeUiNode
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import it.cytelin.pos.core.formatQty
import it.cytelin.pos.core.toEuro
import it.cytelin.pos.data.ReceiptLine

class ReceiptItemContent(items: List<ReceiptLine>, cs: ColorScheme) : Function4<LazyItemScope, Int, Composer, Int, Unit> {

    private val items = items

    private val cs = cs

    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        sourceInformation(p3, "C152@7074L22:LazyDsl.kt#428nma")
        var p4 = p4
        // Change flags use 4 or 2 for a changed or unchanged scope, and 32 or 16 for a changed or
        // unchanged index. The body is skipped only when the masked flags equal 146 and the
        // composer is skipping.
        if ((p4 and 6) == 0) {
            p4 = p4 or (if (p3.changed(p1)) 4 else 2)
        }
        if ((p4 and 48) == 0) {
            p4 = p4 or (if (p3.changed(p2)) 32 else 16)
        }
        if ((p4 and 147) == 146 && p3.skipping) {
            p3.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(-632812321, p4, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)")
            }
            // p2 must be within items, or get throws.
            val r: ReceiptLine = items.get(p2)
            p3.startReplaceGroup(-101419846)
            sourceInformation(p3, "C*606@33059L438:SaleScreen.kt#sczxbj")
            val modifier: Modifier = Modifier
            val fillMaxWidth: Modifier = modifier.fillMaxWidth()
            val padding: Modifier = fillMaxWidth.padding(horizontal = 12.dp, vertical = 6.dp)
            // Row layout: measure policy, then the layout node with its modifier
            sourceInformationMarkerStart(p3, 693286680, "CC(Row)P(2,1,3)99@5018L58,100@5081L130:Row.kt#2w3rfo")
            val policy: MeasurePolicy = rowMeasurePolicy(Arrangement.Start, Alignment.Top, p3, 0)
            sourceInformationMarkerStart(p3, -1323940314, "CC(Layout)P(!1,2)79@3208L23,82@3359L411:Layout.kt#80mrfh")
            val keyHash: Int = p3.compoundKeyHash
            val localMap: CompositionLocalMap = p3.currentCompositionLocalMap
            val nodeModifier: Modifier = p3.materializeModifier(padding)
            val constructor: () -> ComposeUiNode = ComposeUiNode.Constructor
            sourceInformationMarkerStart(p3, -692256719, "CC(ReusableComposeNode)P(1,2)376@14062L9:Composables.kt#9igjgp")
            if (p3.applier !is Applier<*>) {
                invalidApplier()
            }
            // On first insertion a new ComposeUiNode is made from the constructor; otherwise the
            // existing node is reused. It must be closed by endNode after the children so that
            // they become its content.
            p3.startReusableNode()
            if (p3.inserting) {
                p3.createNode(constructor)
            } else {
                p3.useNode()
            }
            // Measure policy, composition locals and modifier are written through the updater,
            // which applies a value on insertion or when it differs from the last one.
            val updater = Updater<ComposeUiNode>(p3)
            updater.set(policy, ComposeUiNode.SetMeasurePolicy)
            updater.set(localMap, ComposeUiNode.SetResolvedCompositionLocals)
            val setCompositeKeyHash: ComposeUiNode.(Int) -> Unit = ComposeUiNode.SetCompositeKeyHash
            // The key hash is stored in the slot table and pushed to the node only on insertion or
            // when it differs from the stored value.
            if (p3.inserting || p3.rememberedValue() != keyHash) {
                p3.updateRememberedValue(keyHash)
                p3.apply(keyHash, setCompositeKeyHash)
            }
            updater.set(nodeModifier, ComposeUiNode.SetModifier)
            sourceInformationMarkerStart(p3, -407840262, "C101@5126L9:Row.kt#2w3rfo")
            val rowScope: RowScope = RowScopeInstance
            sourceInformationMarkerStart(p3, 1178597792, "C607@33163L75,608@33267L118,609@33414L57:SaleScreen.kt#sczxbj")
            // The quantity column has a fixed 40dp width, so quantities line up across rows.
            Text(r.qty.formatQty(), modifier = Modifier.width(40.dp), color = cs.onSurfaceVariant, `$composer` = p3, `$changed` = 48, `$changed1` = 0)
            // weight is a RowScope extension, which is why with(rowScope) is used. The description
            // takes the width left after the other two texts and is cut to one line with an
            // ellipsis.
            Text(r.description, modifier = with(rowScope) { Modifier.weight(1.0F) }, color = cs.onSurfaceVariant, overflow = TextOverflow.Ellipsis, maxLines = 1, `$composer` = p3, `$changed` = 0, `$changed1` = 3120)
            Text(r.totalCents.toEuro(), color = cs.onSurfaceVariant, `$composer` = p3, `$changed` = 0, `$changed1` = 0)
            // Markers close in reverse order of opening. endNode sits between them so that the
            // texts end up inside the row node.
            sourceInformationMarkerEnd(p3)
            sourceInformationMarkerEnd(p3)
            p3.endNode()
            sourceInformationMarkerEnd(p3)
            sourceInformationMarkerEnd(p3)
            sourceInformationMarkerEnd(p3)
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
