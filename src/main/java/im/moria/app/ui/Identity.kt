/*
 * Draws the marks that show whether a human or an AI agent is speaking and where an agent's
 * messages are sent. Avatar is the basic piece: PresenceRibbon stacks several avatars through
 * OverlapRow, and initials supplies the text shown when no photo is found. egressText and
 * egressIcon map each Egress value to words and an icon, and EgressChip combines them; the egress
 * colour from the theme is shared with Avatar's ring. AgentStatus and SenderLine label an agent's
 * state and authorship next to its messages.
 */
package im.moria.app.ui

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CloudUpload
import androidx.compose.material.icons.outlined.Dns
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.moria.app.model.Agent
import im.moria.app.model.AgentState
import im.moria.app.model.Egress
import im.moria.app.model.Person
import im.moria.app.model.PrincipalKind
import im.moria.app.theme.Q
import im.moria.app.theme.forText

/**
 * Identity — "who is speaking, and what does that mean".
 */

/**
 * Photos of people by person id, provided to composables further down without passing
 * them through every call. Empty by default.
 */
val LocalPersonPhotos: ProvidableCompositionLocal<Map<String, String>> =
    compositionLocalOf { emptyMap() }

/**
 * A human or agent avatar. Humans get a circle, agents a rounded square with a diamond
 * mark in the bottom-end corner. Agents whose egress is not local get a ring in the
 * egress colour, dashed for third-party egress.
 *
 * Dimmed avatars are drawn at half opacity.
 */
@Composable
fun Avatar(
    name: String,
    kind: PrincipalKind,
    size: Dp = 40.dp,
    egress: Egress? = null,
    dimmed: Boolean = false,
    modifier: Modifier = Modifier,
    /** Optional id; when an image is found for it, it is drawn instead of the initials. */
    id: String? = null,
) {
    val c = Q.colors
    // A null result leaves the bubble showing initials instead of a picture.
    val photo: ImageBitmap? = rememberAvatarImage(kind, id)
    val isAgent = kind == PrincipalKind.Agent
    // A percent corner is measured against the shorter side, so 30 rounds each corner by 30% of
    // it; the ring below uses 33% of its larger box, which keeps the two outlines close in shape.
    val bubbleShape: Shape =
        if (isAgent) RoundedCornerShape(30) else CircleShape

    // The transparent fallback is never drawn, because showEgress already requires a non-null
    // egress.
    val egressColor = egress?.let { c.egress(it) } ?: Color.Transparent
    // Humans never get a ring, even when an egress is passed in.
    val showEgress = isAgent && egress != null && egress != Egress.Local
    val dashed = egress == Egress.ThirdParty
    // Read here in composition because the mark's edge below needs the screen background colour to
    // cut it out from the bubble.
    val bg = MaterialTheme.colorScheme.background
    val description = if (isAgent) "$name, AI agent" else name

    // The outer box is 8dp larger than the bubble, leaving 4dp on each side for the ring and the
    // mark; with size 40dp the box is 48dp.
    Box(
        modifier = modifier
            .size(size + 8.dp)
            .semantics {
                contentDescription = description
            }
            // Before the ring, so a dimmed avatar fades its ring with the bubble.
            .alpha(if (dimmed) 0.5f else 1f)
            .then(
                if (showEgress) Modifier.drawBehind {
                    // A stroke is centred on its path, so the rectangle is inset by half the width
                    // to keep it inside the box; at density 2, 1.6dp is 3.2px and the inset is
                    // 1.6px.
                    val stroke = 1.6.dp.toPx()
                    val pathEffect = if (dashed) {
                        // Dashes are 4dp long with 3dp gaps, starting at phase 0.
                        PathEffect.dashPathEffect(floatArrayOf(4.dp.toPx(), 3.dp.toPx()), 0f)
                    } else null
                    // Here size is the draw area in pixels, not the Dp parameter of Avatar.
                    drawRoundRect(
                        color = egressColor,
                        topLeft = Offset(stroke / 2, stroke / 2),
                        size = Size(this.size.width - stroke, this.size.height - stroke),
                        cornerRadius = CornerRadius(this.size.minDimension * 0.33f),
                        style = Stroke(width = stroke, pathEffect = pathEffect),
                    )
                } else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The bubble has the requested size and is clipped, so the tint and any photo both take
        // the circle or rounded square.
        Box(
            modifier = Modifier
                .size(size)
                .clip(bubbleShape)
                .background(if (isAgent) c.agentTint else c.humanTint),
            contentAlignment = Alignment.Center,
        ) {
            if (photo != null) {
                // Crop fills the bubble and keeps the aspect ratio; the image has no description
                // because the outer box already carries one.
                Image(
                    bitmap = photo,
                    contentDescription = null,
                    contentScale = ContentScale.Crop,
                    modifier = Modifier.fillMaxSize(),
                )
            } else {
                // Font size is 36% of the bubble size, so 40dp gives 14.4sp; being in sp it also
                // follows the user's font scale.
                Text(
                    initials(name),
                    color = if (isAgent) c.agent else c.human,
                    style = TextStyle(
                        fontSize = (size.value * 0.36f).sp,
                        fontWeight = FontWeight.SemiBold,
                    ),
                )
            }
        }

        // The agent mark, in the bottom-end corner.
        if (isAgent) {
            // The mark is 32% of the size and aligned in the outer box, so it overlaps the
            // bubble's corner; for 40dp it is 12.8dp with a 2dp inner padding, leaving an 8.8dp
            // coloured square inside a background-coloured edge, turned 45 degrees.
            Box(
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(end = 1.dp, bottom = 1.dp)
                    .size(size * 0.32f)
                    .rotate(45f) // diamond
                    .background(bg, RoundedCornerShape(2.dp)) // background-coloured edge around the mark
                    .padding(size * 0.05f)
                    .background(c.agentMark, RoundedCornerShape(1.5.dp)),
            )
        }
    }
}

/** Initials: one upper-case letter from each of the first two name tokens, or "?" when
 *  there are none. */
fun initials(name: String): String {
    // Filtering drops the empty tokens left by doubled or leading separators, so "red--fox bot"
    // gives ["red", "fox", "bot"].
    val parts = name.split(" ", "-", "_").filter { it.isNotBlank() }
    // Only the first two tokens count, so the example above yields "RF"; Char.uppercase returns a
    // String, which can hold more than one letter, as "ß" becomes "SS".
    val out = parts.take(2).joinToString("") { it.first().uppercase() }
    // An empty name, or one made only of separators, gives "?".
    return out.ifEmpty { "?" }
}

/**
 * Overlapping avatars in one line: people first, then agents, each capped at [max].
 * People beyond the cap are counted as "+N". Paused agents are dimmed.
 */
@Composable
fun PresenceRibbon(
    people: List<Person>,
    agents: List<Agent>,
    size: Dp = 24.dp,
    max: Int = 5,
) {
    // Matches the size plus 8dp box that each Avatar takes, so the overlap step is based on the
    // real footprint.
    val outer = size + 8.dp
    // With size 24dp, outer is 32dp and step is 19.2dp, so neighbours overlap by 12.8dp.
    val step = outer * 0.6f // each bubble is shifted by 60% of its outer size
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Later items are composed after earlier ones, so each avatar is drawn over the one to its
        // left.
        OverlapRow(people.take(max), outer, step) { p ->
            Avatar(p.name, PrincipalKind.Human, size, id = p.id)
        }
        // With 7 people and max 5, five avatars are shown followed by "+2"; only people get this
        // count.
        if (people.size > max) {
            Text("+${people.size - max}", color = Q.colors.inkSoft,
                 style = MaterialTheme.typography.labelSmall)
        }
        if (agents.isNotEmpty()) {
            Spacer(Modifier.width(6.dp))
            // A 1dp vertical divider, 80% of the avatar size tall, separates people from agents.
            Box(Modifier.width(1.dp).height(size * 0.8f).background(Q.colors.line))
            Spacer(Modifier.width(6.dp))
            OverlapRow(agents.take(max), outer, step) { a ->
                Avatar(a.name, PrincipalKind.Agent, size, a.egress, a.state == AgentState.Paused, id = a.id)
            }
        }
    }
}

/** Items laid over each other, each shifted right by [step]. Draws nothing when empty. */
@Composable
private fun <T> OverlapRow(items: List<T>, size: Dp, step: Dp, content: @Composable (T) -> Unit) {
    // Returning early also avoids a width of step times minus one plus size, which would be less
    // than one item.
    if (items.isEmpty()) return
    // The width is computed by hand because offset moves content without changing its measured
    // size; 3 items with step 19.2dp and size 32dp give 70.4dp.
    Box(Modifier.width(step * (items.size - 1) + size).height(size),
        contentAlignment = Alignment.TopStart) {
        items.forEachIndexed { i, item ->
            Box(Modifier.offset(x = step * i), contentAlignment = Alignment.TopStart) {
                content(item)
            }
        }
    }
}

/**
 * The `AI` chip, for places where the full sender line isn't shown.
 */
@Composable
fun AiTag(modifier: Modifier = Modifier) {
    // Uses the same agent tint and colour as the agent avatar, so the chip reads as belonging to
    // the same agent.
    Text(
        "AI",
        modifier = modifier
            .background(Q.colors.agentTint, RoundedCornerShape(4.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        color = Q.colors.agent,
        style = MaterialTheme.typography.labelSmall.copy(
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.4.sp,
        ),
    )
}

/**
 * The plain-language description of where messages go; `compact` gives the short form
 * used by [EgressChip].
 */
fun egressText(egress: Egress, vendor: String?, compact: Boolean = false): String = when (egress) {
    // Each case has a short form for chips and a full sentence for fuller descriptions.
    Egress.Local -> if (compact) "Local" else "Stays on your devices"
    Egress.OwnerServer -> if (compact) "Own server" else "Runs on your own server"
    // A null vendor falls back to "Cloud" in compact form and to "a cloud provider" in the
    // sentence.
    Egress.ThirdParty -> if (compact) vendor ?: "Cloud" else "Messages are sent to ${vendor ?: "a cloud provider"}"
}

/** The icon for each egress. */
fun egressIcon(egress: Egress): ImageVector = when (egress) {
    Egress.Local -> Icons.Outlined.Lock
    Egress.OwnerServer -> Icons.Outlined.Dns
    Egress.ThirdParty -> Icons.Outlined.CloudUpload
}

/**
 * Egress icon and label in a pill outline, in the egress colour. `compact` uses the short
 * label from [egressText].
 */
@Composable
fun EgressChip(
    egress: Egress,
    vendor: String?,
    compact: Boolean = true,
    modifier: Modifier = Modifier,
) {
    // The same theme lookup Avatar uses for its ring, so chip and ring share a colour for each
    // egress.
    val color = Q.colors.egress(egress)
    val label = egressText(egress, vendor, compact)
    // RoundedCornerShape(50) rounds by half the height, giving a pill; the border is drawn at 45%
    // alpha.
    Row(
        modifier = modifier
            .border(1.dp, color.copy(alpha = 0.45f), RoundedCornerShape(50))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has no description because the label next to it says the same thing.
        Icon(
            imageVector = egressIcon(egress),
            contentDescription = null,
            modifier = Modifier.size(13.dp),
            tint = color,
        )
        Spacer(Modifier.width(4.dp))
        Text(label, color = color, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * A dot and label for an agent's state.
 *
 * [AgentState.Thinking]/[AgentState.Working] pulse; Idle/Paused/AwaitingApproval are steady.
 */
@Composable
fun AgentStatus(state: AgentState, modifier: Modifier = Modifier) {
    val c = Q.colors
    // Only these two states pulse; every other state draws the dot fully opaque.
    val isActive = state == AgentState.Thinking || state == AgentState.Working
    val color = when (state) {
        AgentState.Idle -> c.inkSoft
        AgentState.Thinking, AgentState.Working -> c.agent
        AgentState.AwaitingApproval -> c.thirdParty
        AgentState.Paused -> c.line
    }
    val alpha = if (isActive) {
        // The transition exists only while the state is active, so it is created and dropped as
        // the state changes.
        val t = rememberInfiniteTransition("pulse")
        // Alpha moves from 0.35 to 1 over 700ms and back, a full pulse taking 1.4 seconds.
        t.animateFloat(
            initialValue = 0.35f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(700), RepeatMode.Reverse),
            label = "a",
        ).value
    } else 1f
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // Only the 7dp dot pulses; the label text keeps full opacity.
        Box(Modifier.size(7.dp).alpha(alpha).background(color, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(
            state.label,
            color = if (state == AgentState.Idle) c.inkSoft else color,
            style = MaterialTheme.typography.labelMedium,
        )
    }
}

/**
 * The sender's name before a message. For an agent it is followed by a meta line
 * ("agent", who runs it, what triggered it) and, if given, the egress text.
 */
@Composable
fun SenderLine(
    name: String,
    kind: PrincipalKind,
    operatorName: String?,
    trigger: String? = null,
    egress: String? = null,
) {
    val c = Q.colors
    // Any kind other than Agent gets just the name, indented 12dp, and the operator, trigger and
    // egress arguments are ignored.
    if (kind != PrincipalKind.Agent) {
        Text(name, style =
            MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.Normal).forText(name),
            color = c.inkSoft, modifier = Modifier.padding(start = 12.dp))
        return
    }
    FlowRow(
        modifier = Modifier.padding(start = 2.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalArrangement = Arrangement.Center,
    ) {
        // Name, meta and egress use different text styles, so every child aligns by baseline.
        Text(
            name, color = c.agent,
            style =
                MaterialTheme.typography.labelMedium.copy(fontWeight = FontWeight.SemiBold).forText(name),
            modifier = Modifier.alignByBaseline(),
        )
        // Absent parts become null and are dropped by listOfNotNull below.
        val by = operatorName?.let { "run by $it" }
        // Only the first character is lowered, so "Scheduled run" becomes "scheduled run" and the
        // rest keeps its case.
        val why = trigger?.let { it.replaceFirstChar { ch -> ch.lowercase() } }
        // The line always starts with "agent"; with both parts present it reads "agent · run by X
        // · scheduled run".
        val meta = listOfNotNull("agent", by, why).joinToString(" · ")
        Text(
            meta, color = c.inkSoft, style = Q.mono.meta,
            modifier = Modifier.alignByBaseline(),
        )
        if (egress != null) {
            // The egress text is shown as given, in the theme's needs colour, not built from
            // egressText here.
            Text(egress, color = c.needs, style = Q.mono.meta,
                 modifier = Modifier.alignByBaseline())
        }
    }
}
