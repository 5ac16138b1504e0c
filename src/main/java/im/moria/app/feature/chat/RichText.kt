/*
 * Renders chat message text as markdown. parseMarkdown splits the text into blocks, and RichText
 * remembers that list for each distinct text and then draws each block. Paragraph, heading and
 * list-item text goes through inlineMarkdown, which strips the inline markers and hands the plain
 * text to annotateMessage with the mention and link styles. It then layers bold, italic and code
 * styles at offsets into that same plain text. Code blocks go to CodeBlock, which shows a language
 * label, a copy button and unwrapped, horizontally scrolling code. Each block checks whether its
 * text starts right-to-left to decide its alignment.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.text.LinkAnnotation
import im.moria.app.protocol.linkRanges
import im.moria.app.theme.Q
import im.moria.app.theme.forText
import im.moria.app.theme.startsRightToLeft
import kotlinx.coroutines.delay

/** One block of a message's markdown. */
sealed class MdBlock {
    data class Paragraph(val text: String) : MdBlock()
    data class Heading(val text: String) : MdBlock()
    data class Item(val marker: String, val text: String) : MdBlock()
    data class Code(val language: String, val code: String) : MdBlock()
}

/** Styles @mentions and links in [text]; links open through the platform's link opener. */
fun annotateMessage(text: String, mention: SpanStyle, link: SpanStyle): AnnotatedString = buildAnnotatedString {
    append(text)
    Regex("(?<![\\w@])@[\\w.-]*\\w").findAll(text).forEach { addStyle(mention, it.range.first, it.range.last + 1) }
    for ((range, url) in linkRanges(text)) {
        addStyle(link, range.first, range.last + 1)
        addLink(LinkAnnotation.Url(url), range.first, range.last + 1)
    }
}

/**
 * Splits text into block markdown: paragraphs, headings, ordered/unordered
 * list items and fenced code. Inline formatting inside the blocks is left to [inlineMarkdown].
 */
fun parseMarkdown(text: String): List<MdBlock> {
    val out = mutableListOf<MdBlock>()
    val para = StringBuilder()
    // Emits the buffered lines as one Paragraph and always empties the buffer. A buffer holding
    // only whitespace emits nothing, so runs of blank lines never produce empty blocks. trim('\n')
    // removes only newlines, so leading spaces on the first line stay.
    fun flush() {
        if (para.isNotBlank()) out += MdBlock.Paragraph(para.toString().trim('\n'))
        para.clear()
    }
    // CRLF is normalized first so a stray "\r" never ends up inside paragraph or code text.
    val lines = text.replace("\r\n", "\n").split("\n")
    var i = 0
    while (i < lines.size) {
        val line = lines[i]
        // Matches a fence with an optional single language token, so "```c++" gives mark "```" and
        // lang "c++". A line like "```js extra" does not match and is treated as ordinary text.
        val fence = Regex("^\\s*(```|~~~)\\s*([\\w+#.-]*)\\s*$").find(line)
        if (fence != null) {
            flush()
            val mark = fence.groupValues[1]
            val lang = fence.groupValues[2]
            val buf = mutableListOf<String>()
            i++
            while (i < lines.size && !lines[i].trimStart().startsWith(mark)) {
                buf += lines[i]
                i++
            }
            out += MdBlock.Code(lang, buf.joinToString("\n"))
            i++ // skip closing fence (or EOF)
            continue
        }
        // The when below checks bullet, then ordered, then heading, so a line such as "- # x"
        // becomes a bullet. Ordered markers allow at most three digits: "12) milk" gives marker
        // "12)" and text "milk", while "1000. x" stays paragraph text. A heading needs a space
        // after the hashes, so "#tag" is plain text, and the hash count is discarded.
        val bullet = Regex("^\\s*([-*•])\\s+(.+)$").find(line)
        val ordered = Regex("^\\s*(\\d{1,3}[.)])\\s+(.+)$").find(line)
        val heading = Regex("^\\s{0,3}#{1,6}\\s+(.+)$").find(line)
        when {
            bullet != null -> {
                flush()
                out += MdBlock.Item("•", bullet.groupValues[2])
            }
            ordered != null -> {
                flush()
                out += MdBlock.Item(ordered.groupValues[1], ordered.groupValues[2])
            }
            heading != null -> {
                flush()
                out += MdBlock.Heading(heading.groupValues[1])
            }
            // A blank line ends the current paragraph.
            line.isBlank() -> flush()
            else -> {
                // Consecutive lines stay separated by a newline instead of being joined with
                // spaces.
                if (para.isNotEmpty()) para.append('\n')
                para.append(line)
            }
        }
        i++
    }
    flush()
    return out
}

/**
 * Inline layer: `**bold**`, `*italic*` / `_italic_` and `` `code` `` spans get their markers
 * stripped and styled. [annotateMessage] then runs on the stripped text, so the span offsets
 * line up with it.
 */
fun inlineMarkdown(text: String, mention: SpanStyle, link: SpanStyle, code: SpanStyle): AnnotatedString {
    // start and end index into plain, the marker-free text, not into text.
    data class Span(val start: Int, val end: Int, val style: SpanStyle)

    val plain = StringBuilder()
    val spans = mutableListOf<Span>()
    var i = 0
    while (i < text.length) {
        // Tries the patterns anchored at i, and the first that matches wins: inline code, then
        // bold, then italic with *, then italic with _. Bold content may not contain "*", so
        // "**a*b**" is not bold.
        val rest = text.substring(i)
        val m = Regex("^`([^`\\n]+)`").find(rest)
            ?: Regex("^\\*\\*([^*\\n]+)\\*\\*").find(rest)
            ?: Regex("^\\*([^*\\s][^*\\n]*?)\\*(?![\\w*])").find(rest)
            ?: Regex("^_([^_\\s][^_\\n]*?)_(?!\\w)").find(rest)
        // Single * and _ markers only open at a word start; backticks and ** may follow letters or digits.
        val openValid = i == 0 || !text[i - 1].isLetterOrDigit()
        // With "snake_case_var", the "_" after "snake" follows a letter, so it is copied literally
        // instead of opening italic. A rejected or missing match advances by just one character.
        if (m != null && (m.value.startsWith("`") || m.value.startsWith("**") || openValid)) {
            val inner = m.groupValues[1]
            val style = when {
                m.value.startsWith("`") -> code
                m.value.startsWith("**") -> SpanStyle(fontWeight = FontWeight.SemiBold)
                else -> SpanStyle(fontStyle = FontStyle.Italic)
            }
            // For "a **b** c", plain becomes "a b c" and the span covers 2..3. The inner text is
            // not rescanned, so "**`x`**" is bold with literal backticks.
            spans += Span(plain.length, plain.length + inner.length, style)
            plain.append(inner)
            i += m.value.length
            continue
        }
        plain.append(text[i])
        i++
    }
    // Mentions and links are found on the stripped text, so their offsets and the inline spans
    // share one coordinate space. addStyle layers the inline styles over annotateMessage's styles.
    val base = annotateMessage(plain.toString(), mention, link)
    return buildAnnotatedString {
        append(base)
        for (s in spans) addStyle(s.style, s.start, s.end)
    }
}

/**
 * Renders [text] as block markdown, wrapped in a SelectionContainer only when [selectable] is true.
 */
@Composable
fun RichText(
    text: String,
    selectable: Boolean,
    modifier: Modifier = Modifier,
) {
    val mention = SpanStyle(color = Q.colors.agent, fontWeight = FontWeight.SemiBold)
    val link = SpanStyle(color = MaterialTheme.colorScheme.primary, textDecoration = TextDecoration.Underline)
    val code = SpanStyle(
        fontFamily = Q.mono.family,
        fontSize = 14.sp,
        background = Q.colors.code,
    )
    val ink = LocalContentColor.current
    // Only block parsing is cached by text. Inline parsing reruns on every recomposition.
    val blocks = remember(text) { parseMarkdown(text) }
    // Wrapping the column in a lambda lets the same content be placed inside or outside
    // SelectionContainer.
    val body = @Composable {
        Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
            for (b in blocks) {
                when (b) {
                    is MdBlock.Paragraph -> Text(
                        text = inlineMarkdown(b.text, mention, link, code),
                        modifier = sideOf(b.text),
                        color = ink,
                        style = MaterialTheme.typography.bodyLarge.forText(b.text),
                    )
                    is MdBlock.Heading -> Text(
                        text = inlineMarkdown(b.text, mention, link, code),
                        modifier = sideOf(b.text),
                        color = ink,
                        style = MaterialTheme.typography.titleMedium.forText(b.text),
                    )
                    is MdBlock.Item -> {
                        // When the item text starts right-to-left, the row is forced to Rtl so the
                        // marker sits on the right. Otherwise the inherited direction is kept
                        // rather than forced to Ltr.
                        val bodyRtl = b.text.startsRightToLeft()
                        CompositionLocalProvider(
                            LocalLayoutDirection provides if (bodyRtl) LayoutDirection.Rtl else LocalLayoutDirection.current,
                        ) {
                            Row(modifier = sideOf(b.text), verticalAlignment = Alignment.Top) {
                                // Bullets get a 16dp column and numbered markers such as "12)" get
                                // 24dp, so item text lines up within each kind.
                                Text(
                                    text = b.marker,
                                    modifier = Modifier.width(if (b.marker == "•") 16.dp else 24.dp),
                                    color = Q.colors.inkSoft,
                                    style = MaterialTheme.typography.bodyLarge,
                                )
                                Text(
                                    text = inlineMarkdown(b.text, mention, link, code),
                                    color = ink,
                                    style = MaterialTheme.typography.bodyLarge.forText(b.text),
                                )
                            }
                        }
                    }
                    is MdBlock.Code -> CodeBlock(b)
                }
            }
        }
    }
    if (selectable) SelectionContainer { body() } else body()
}

// Right-to-left text is aligned to the column's end.
private fun ColumnScope.sideOf(text: String): Modifier =
    if (text.startsRightToLeft()) Modifier.align(Alignment.End) else Modifier

/**
 * Draws one fenced block with a header row holding the language and a copy button above the code.
 */
@Composable
private fun CodeBlock(b: MdBlock.Code) {
    val clipboard = LocalClipboardManager.current
    var copied by remember { mutableStateOf(false) }
    // Keyed on copied, so setting it to true starts a 1500 ms timer that resets it. Pressing again
    // while it is still true leaves the value unchanged and does not restart the timer.
    LaunchedEffect(copied) {
        if (copied) {
            delay(1500)
            copied = false
        }
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(MaterialTheme.colorScheme.onSurface.copy(alpha = 0.06f)),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 12.dp, end = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A fence without a language shows "code"; the weight pushes the button to the row's
            // end.
            Text(
                text = b.language.ifBlank { "code" },
                modifier = Modifier.weight(1f),
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.labelSmall,
            )
            // Copies only the code body, never the fence lines.
            TextButton(
                onClick = {
                    clipboard.setText(AnnotatedString(b.code))
                    copied = true
                },
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) {
                Icon(
                    if (copied) Icons.Outlined.Check else Icons.Outlined.ContentCopy,
                    contentDescription = null,
                    modifier = Modifier.size(14.dp),
                )
                Spacer(Modifier.width(4.dp))
                Text(if (copied) "Copied" else "Copy", style = MaterialTheme.typography.labelSmall)
            }
        }
        // softWrap is off so long lines stay whole and scroll sideways. The scroll is applied
        // before the padding, so the padding scrolls along with the text.
        Text(
            text = b.code,
            modifier = Modifier
                .horizontalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, bottom = 10.dp),
            fontFamily = Q.mono.family,
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurface,
            softWrap = false,
        )
    }
}
