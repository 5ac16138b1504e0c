/*
 * The building blocks screens share: the top bar, buttons, grouped lists and their rows, section
 * labels, empty states, the hero block at the top of a detail screen, panels, choice rows, text
 * to copy, the pairing match code, and the relative time shown in lists. They draw with the
 * theme's colours (Q) and text styles, and keep no state beyond what they show.
 */
package im.moria.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import im.moria.app.formatDay
import im.moria.app.nowMillis
import im.moria.app.theme.Q
import im.moria.app.theme.forText

/**
 * The bar at the top of a pushed screen: back (when [onBack] is given), the title and an optional
 * second line under it.
 */
@Composable
fun QTopBar(
    title: String,
    subtitle: String? = null,
    onBack: (() -> Unit)? = null,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 56.dp).padding(horizontal = 4.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (onBack != null) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Back") }
        } else Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f).padding(end = 12.dp)) {
            Text(
                title, style = MaterialTheme.typography.titleLarge.forText(title),
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            if (subtitle != null) {
                Text(
                    subtitle, style = MaterialTheme.typography.bodySmall.forText(subtitle),
                    color = Q.colors.inkSoft, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/**
 * The main action of a screen. While [loading] it shows a spinner and takes no clicks, so a
 * running request can't be sent twice.
 */
@Composable
fun PrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    Button(
        onClick = onClick,
        modifier = modifier.heightIn(min = 48.dp),
        enabled = enabled && !loading,
        shape = RoundedCornerShape(50),
        colors = ButtonDefaults.buttonColors(containerColor = Q.colors.ink, contentColor = Q.colors.onInk),
    ) {
        if (loading) {
            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp, color = LocalContentColor.current)
        } else Text(text)
    }
}

/** A second, quieter action beside or under the main one. */
@Composable
fun SecondaryButton(
    text: String,
    onClick: () -> Unit,
    enabled: Boolean = true,
) {
    OutlinedButton(
        onClick = onClick,
        modifier = Modifier.heightIn(min = 48.dp),
        enabled = enabled,
        shape = RoundedCornerShape(50),
        border = BorderStroke(1.dp, Q.colors.border),
    ) { Text(text) }
}

/** Rows grouped on one card, with an optional label above. */
@Composable
fun ListGroup(
    title: String? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(top = 20.dp)) {
        if (title != null) SectionLabel(title, Modifier.padding(start = 4.dp))
        Surface(
            Modifier.fillMaxWidth(),
            shape = MaterialTheme.shapes.medium,
            color = Q.colors.card,
            border = BorderStroke(1.dp, Q.colors.line),
        ) { Column(content = content) }
    }
}

/**
 * One row of a [ListGroup]: an icon or a [leading] piece, the title with an optional subtitle,
 * then [trailing] and a chevron. The chevron only shows on a row that opens something
 * ([onClick] set). [divider] draws the line under the row; [active] marks the row that is open
 * beside the list.
 */
@Composable
fun GroupRow(
    title: String,
    subtitle: String? = null,
    icon: ImageVector? = null,
    iconTint: Color = Q.colors.inkSoft,
    leading: (@Composable () -> Unit)? = null,
    trailing: (@Composable () -> Unit)? = null,
    chevron: Boolean = true,
    divider: Boolean = true,
    titleColor: Color = Color.Unspecified,
    subtitleColor: Color = Q.colors.inkSoft,
    active: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Column(
        Modifier
            .fillMaxWidth()
            .then(if (active) Modifier.background(Q.colors.humanTint) else Modifier)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
    ) {
        Row(
            Modifier.fillMaxWidth().heightIn(min = 52.dp).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            if (leading != null) {
                leading()
                Spacer(Modifier.width(12.dp))
            } else if (icon != null) {
                Icon(icon, contentDescription = null, tint = iconTint, modifier = Modifier.size(22.dp))
                Spacer(Modifier.width(14.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.bodyLarge.forText(title), color = titleColor)
                if (subtitle != null) {
                    Text(subtitle, style = MaterialTheme.typography.bodySmall.forText(subtitle), color = subtitleColor)
                }
            }
            if (trailing != null) {
                Spacer(Modifier.width(8.dp))
                trailing()
            }
            if (chevron && onClick != null) {
                Icon(
                    Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null,
                    tint = Q.colors.inkSoft, modifier = Modifier.padding(start = 4.dp).size(20.dp),
                )
            }
        }
        if (divider) HorizontalDivider(Modifier.padding(start = 16.dp), color = Q.colors.line)
    }
}

/** A small heading over a section or a field. */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text,
        modifier = modifier.padding(top = 12.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelLarge,
        color = Q.colors.inkSoft,
    )
}

/** What a list shows while it has nothing in it: what would be here, and how to get some. */
@Composable
fun EmptyState(title: String, body: String) {
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, style = MaterialTheme.typography.titleMedium, textAlign = TextAlign.Center)
        Spacer(Modifier.height(6.dp))
        Text(body, style = MaterialTheme.typography.bodyMedium, color = Q.colors.inkSoft, textAlign = TextAlign.Center)
    }
}

/** The centred head of a detail screen: the picture, the name, then the lines about it. */
@Composable
fun Hero(
    avatar: @Composable () -> Unit,
    name: @Composable () -> Unit,
    detail: @Composable ColumnScope.() -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        avatar()
        Spacer(Modifier.height(12.dp))
        name()
        Spacer(Modifier.height(4.dp))
        Column(horizontalAlignment = Alignment.CenterHorizontally, content = detail)
    }
}

/** A raised box around a note, a status or a waiting message. */
@Composable
fun Panel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(
        modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
        color = Q.colors.paperRaised,
        border = BorderStroke(1.dp, Q.colors.line),
    ) { Column(Modifier.padding(16.dp), content = content) }
}

/** One of a few ways to go on, as a card: icon, title, what it means, and an optional badge. */
@Composable
fun ChoiceRow(
    icon: ImageVector,
    title: String,
    body: String,
    onClick: () -> Unit,
    badge: String? = null,
) {
    Surface(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
        shape = MaterialTheme.shapes.medium,
        color = Q.colors.card,
        border = BorderStroke(1.dp, Q.colors.line),
    ) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.Top) {
            Box(
                Modifier.size(40.dp).background(Q.colors.agentTint, RoundedCornerShape(12.dp)),
                contentAlignment = Alignment.Center,
            ) { Icon(icon, contentDescription = null, tint = Q.colors.agent) }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleSmall)
                Spacer(Modifier.height(2.dp))
                Text(body, style = MaterialTheme.typography.bodySmall, color = Q.colors.inkSoft)
                if (badge != null) {
                    Spacer(Modifier.height(8.dp))
                    Text(
                        badge,
                        modifier = Modifier
                            .background(Q.colors.agentTint, RoundedCornerShape(50))
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        style = MaterialTheme.typography.labelSmall,
                        color = Q.colors.agent,
                    )
                }
            }
        }
    }
}

/**
 * Text meant to be pasted somewhere else (a command, an instruction, recovery words), in mono,
 * selectable, with a button that puts it on the clipboard.
 */
@Composable
fun CopyBlock(text: String, label: String = "Copy") {
    val clipboard = LocalClipboardManager.current
    // Shows "Copied" after a click, until the text changes.
    var copied by remember(text) { mutableStateOf(false) }
    Surface(
        Modifier.fillMaxWidth().padding(vertical = 8.dp),
        shape = MaterialTheme.shapes.small,
        color = Q.colors.code,
        border = BorderStroke(1.dp, Q.colors.line),
    ) {
        Column(Modifier.padding(start = 14.dp, end = 6.dp, top = 12.dp, bottom = 4.dp)) {
            SelectionContainer {
                Text(text, style = Q.mono.dossier.forText(text), modifier = Modifier.padding(end = 8.dp))
            }
            TextButton(
                onClick = { clipboard.setText(AnnotatedString(text)); copied = true },
                modifier = Modifier.align(Alignment.End),
            ) { Text(if (copied) "Copied" else label) }
        }
    }
}

/** The emoji both sides of a pairing show, to be compared by eye. */
@Composable
fun MatchCode(code: List<String>) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
    ) {
        code.forEach { e ->
            Box(
                Modifier.size(60.dp).background(Q.colors.paperRaised, MaterialTheme.shapes.medium),
                contentAlignment = Alignment.Center,
            ) { Text(e, fontSize = 30.sp) }
        }
    }
}

/** A rounded button for a card's own actions; [filled] for the leading one, outlined otherwise. */
@Composable
fun PillButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = true,
) {
    if (filled) {
        Button(
            onClick = onClick, modifier = modifier, shape = RoundedCornerShape(50),
            colors = ButtonDefaults.buttonColors(containerColor = Q.colors.ink, contentColor = Q.colors.onInk),
        ) { Text(text) }
    } else {
        OutlinedButton(
            onClick = onClick, modifier = modifier, shape = RoundedCornerShape(50),
            border = BorderStroke(1.dp, Q.colors.border),
        ) { Text(text) }
    }
}

/**
 * How long ago [at] was, in a list's short form: "now" under a minute, then "5m", "3h", "2d", and
 * from a week on the day itself.
 */
fun timeAgo(at: Long): String {
    val minutes = (nowMillis() - at) / 60_000
    return when {
        minutes < 1 -> "now"
        minutes < 60 -> "${minutes}m"
        minutes < 24 * 60 -> "${minutes / 60}h"
        minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)}d"
        else -> formatDay(at)
    }
}
