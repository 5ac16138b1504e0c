/*
 * The emoji picker opened from a message's "+": a search field over the catalog below, then a
 * grid of search results, or of every group under its name. The catalog's keywords are what
 * searchEmoji matches against.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog

/** No emoji font is bundled: the system's is used. */
val EMOJI_FONT: FontFamily? = null

/** One emoji of the picker, with its space-separated search words. */
data class PickerEmoji(val emoji: String, val words: String)

/** A named section of the picker. */
class EmojiGroup(val name: String, val emoji: List<PickerEmoji>)

private fun group(name: String, vararg items: Pair<String, String>) =
    EmojiGroup(name, items.map { (e, w) -> PickerEmoji(e, w) })

val EMOJI_GROUPS: List<EmojiGroup> = listOf(
    group(
        "Smileys",
        "😀" to "grinning smile happy", "😂" to "joy laugh tears funny", "🙂" to "slight smile",
        "😊" to "blush smile happy", "😍" to "heart eyes love", "🤔" to "thinking hmm",
        "😅" to "sweat smile relief", "😉" to "wink", "😎" to "cool sunglasses",
        "😢" to "cry sad tear", "😮" to "open mouth surprised wow", "😡" to "angry mad",
        "🙃" to "upside down", "😴" to "sleep tired", "🤯" to "mind blown exploding head",
    ),
    group(
        "Gestures",
        "👍" to "thumbs up yes like ok", "👎" to "thumbs down no dislike", "👏" to "clap applause",
        "🙌" to "raised hands hooray celebrate", "🙏" to "pray please thanks", "👋" to "wave hello bye",
        "🤝" to "handshake deal agree", "✌️" to "victory peace", "👌" to "ok perfect",
        "💪" to "muscle strong flex", "👀" to "eyes look see watching", "🫡" to "salute",
    ),
    group(
        "Hearts",
        "❤️" to "red heart love", "🧡" to "orange heart", "💛" to "yellow heart",
        "💚" to "green heart", "💙" to "blue heart", "💜" to "purple heart",
        "🖤" to "black heart", "💔" to "broken heart sad",
    ),
    group(
        "Things",
        "🎉" to "party tada celebrate congratulations", "🔥" to "fire hot lit", "✨" to "sparkles shiny new",
        "⭐" to "star favourite", "🚀" to "rocket launch ship fast", "💡" to "idea light bulb",
        "✅" to "check done yes complete", "❌" to "cross no wrong cancel", "⚠️" to "warning caution",
        "❓" to "question", "📌" to "pin pushpin", "📎" to "paperclip attach",
        "🐛" to "bug insect", "☕" to "coffee tea hot drink", "🍕" to "pizza food",
    ),
)

/** One tappable emoji; the viewer's own reactions are marked. */
@Composable
fun EmojiCell(emoji: String, mine: Boolean, size: Int, onClick: () -> Unit) {
    Box(
        Modifier
            .size((size + 14).dp)
            .clip(RoundedCornerShape(8.dp))
            .background(if (mine) MaterialTheme.colorScheme.primary.copy(alpha = 0.18f) else Color.Transparent)
            .clickable(onClick = onClick)
            .semantics { contentDescription = emoji },
        contentAlignment = Alignment.Center,
    ) {
        Text(emoji, fontSize = size.sp, fontFamily = EMOJI_FONT)
    }
}

/** Search and pick an emoji; [mine] are the ones the viewer has on the message already. */
@Composable
fun EmojiPicker(mine: Set<String>, onPick: (PickerEmoji) -> Unit, onDismiss: () -> Unit) {
    var query by remember { mutableStateOf("") }
    val pick: (PickerEmoji) -> Unit = remember(onPick, onDismiss) { { e -> onPick(e); onDismiss() } }
    Dialog(onDismissRequest = onDismiss) {
        Surface(shape = RoundedCornerShape(16.dp), modifier = Modifier.width(380.dp)) {
            Column(Modifier.padding(12.dp)) {
                OutlinedTextField(
                    value = query,
                    onValueChange = { query = it },
                    modifier = Modifier.fillMaxWidth(),
                    placeholder = { Text("Search emoji") },
                    singleLine = true,
                )
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(40.dp),
                    modifier = Modifier.heightIn(max = 360.dp).padding(top = 8.dp),
                ) {
                    if (query.isNotBlank()) {
                        leadingEmojiItems(searchEmoji(query), mine, pick)
                    } else {
                        for (g in EMOJI_GROUPS) {
                            item(span = { GridItemSpan(maxLineSpan) }) {
                                Text(
                                    g.name,
                                    style = MaterialTheme.typography.labelMedium,
                                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                                )
                            }
                            trailingEmojiItems(g.emoji, mine, pick)
                        }
                    }
                }
            }
        }
    }
}
