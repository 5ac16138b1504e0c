/*
 * Lays out exactly two children, bar then card, over the full available size around an anchor
 * rectangle; alignEnd picks whether each lines up with the anchor's right or left edge.
 */
package im.moria.app.feature.chat

import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.MeasureResult
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntRect
import androidx.compose.ui.unit.dp

// Places the bar above the anchor and the card below it, both kept inside the edge padding.
internal class AnchoredMeasurePolicy(
    private val anchorRect: IntRect,
    private val alignEnd: Boolean,
) : MeasurePolicy {
    override fun MeasureScope.measure(
        measurables: List<Measurable>,
        constraints: Constraints,
    ): MeasureResult {
        // Zero minimums let each child keep its natural size instead of being stretched.
        val looseConstraints = constraints.copy(minWidth = 0, minHeight = 0)
        val bar = measurables[0].measure(looseConstraints)
        val card = measurables[1].measure(looseConstraints)
        val gap = 8.dp.roundToPx()
        val edgePadding = 8.dp.roundToPx()

        return layout(constraints.maxWidth, constraints.maxHeight) {
            fun xOffset(width: Int): Int {
                val wanted = if (alignEnd) anchorRect.right - width else anchorRect.left
                // maxOf keeps the range valid for wide children: maxWidth 300, width 296, padding
                // 8 gives -4, raised to 8, pinning x at 8.
                val maxStart = maxOf(edgePadding, constraints.maxWidth - width - edgePadding)
                return wanted.coerceIn(edgePadding, maxStart)
            }
            val barY = (anchorRect.top - bar.height - gap).coerceAtLeast(edgePadding)
            // The card is lifted to stay on screen but never above the bar's bottom plus gap,
            // which wins when space runs out.
            val cardY = maxOf(
                (anchorRect.bottom + gap).coerceAtMost(constraints.maxHeight - card.height - edgePadding),
                barY + bar.height + gap,
            )
            bar.place(xOffset(bar.width), barY)
            card.place(xOffset(card.width), cardY)
        }
    }
}
