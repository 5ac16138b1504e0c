/*
 * Shows a file message in the chat: photos appear as an inline image box, and documents, voice
 * notes and videos appear as a compact card with an icon, a title and a size or duration line. An
 * optional transcript and caption follow either layout. Both layouts share one open action. It
 * fetches the message's bytes from the core once, keeps them per message id, and then either
 * toggles voice playback through VoicePlayer or passes the data to openFile. A string state (idle,
 * loading, failed) drives the spinners and failure text. Photos start loading as soon as they are
 * composed, while other kinds load only when tapped.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import im.moria.app.LocalCore
import im.moria.app.VoicePlayer
import im.moria.app.decodeImage
import im.moria.app.model.FileKind
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.openFile
import im.moria.app.theme.Q

import kotlin.io.encoding.Base64

import kotlinx.coroutines.launch

/** Human-friendly size label. */
fun sizeLabel(n: Long): String = when {
    // Uses decimal units and truncates to one decimal place: 2,345,678 / 100_000 = 23, then 23 /
    // 10.0 gives "2.3 MB".
    n >= 1_000_000 -> "${n / 100_000 / 10.0} MB"
    // Integer division truncates, so 1,999 bytes gives "1 KB" and 999,999 bytes gives "999 KB".
    n >= 1_000 -> "${n / 1_000} KB"
    else -> "$n bytes"
}

/**
 * A null duration gives an empty string, and the meta line's filter then drops it.
 */
fun durationLabel(ms: Long?): String {
    // Truncates to whole seconds; for example, 125,400 ms becomes 125 s and then "2:05".
    val s = (ms ?: return "") / 1000
    // Minutes are not wrapped into hours, so 3,725 s gives "62:05".
    return "${s / 60}:${(s % 60).toString().padStart(2, '0')}"
}

/**
 * Files body: a card for docs / voice / video; photos render inline. The bytes
 * load on open (photos at once) and are kept in memory so a re-open needs no
 * second load.
 */
@Composable
fun FileBody(m: Message, b: MessageBody.File) {
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    // Bytes cache, shared by inline photos and open-on-tap.
    val bytes = remember(m.id) { mutableStateOf<ByteArray?>(null) }
    // Keyed on m.id like bytes, so a composable reused for another message starts again from idle
    // with no cached data.
    val state = remember(m.id) { mutableStateOf("idle") } // idle / loading / failed
    val playing = VoicePlayer.playing.collectAsState()

    // Returns cached bytes without changing state. Otherwise it marks loading and turns any
    // exception from loadFile into null. A null result is stored too, so a failed load is tried
    // again on the next call.
    suspend fun load(): ByteArray? {
        bytes.value?.let { return it }
        state.value = "loading"
        val got = runCatching { core.loadFile(m.conversationId, m.id) }.getOrNull()
        bytes.value = got
        state.value = if (got == null) "failed" else "idle"
        return got
    }

    // The trailing Unit makes the lambda's type () -> Unit, which clickable expects, instead of
    // returning the launched Job.
    val open = {
        scope.launch {
            // Tapping the voice message that is playing now stops it instead of loading and
            // playing it again.
            if (b.kind == FileKind.Voice && playing.value == m.id) {
                VoicePlayer.stop()
            } else {
                // A failed load (null) does nothing more here; the failed state is shown by the UI
                // below.
                load()?.let { data ->
                    if (b.kind == FileKind.Voice) VoicePlayer.play(m.id, data, b.mime)
                    else openFile(data, b.name, b.mime)
                }
            }
        }
        Unit
    }

    Column(modifier = Modifier.widthIn(max = 280.dp)) {
        if (b.kind == FileKind.Photo) {
            // Photos fetch right away. The effect runs again only when the message id changes.
            LaunchedEffect(m.id) { load() }
            // The full image is decoded again only when the cached bytes change, and it stays null
            // until the load finishes.
            val image = remember(bytes.value) { bytes.value?.let { decodeImage(it) } }
            // The thumbnail is Base64 text. A decoding error gives null, so a bad thumbnail falls
            // back to the spinner or failure text.
            val tiny = remember(b.thumbnail) {
                b.thumbnail?.let {
                    runCatching { decodeImage(Base64.decode(it)) }.getOrNull()
                }
            }
            // Falls back to 4:3 when either dimension is missing or not positive; for example,
            // 1920×1080 gives about 1.78.
            val aspect = b.width?.let { w ->
                b.height?.let { h -> if (w > 0 && h > 0) w.toFloat() / h else 4f / 3f }
            } ?: (4f / 3f)
            // The aspect ratio is clamped to 0.5..2, so a 400×2000 photo (0.2) is shown at 0.5 and
            // cropped.
            Box(
                modifier = Modifier
                    .width(260.dp)
                    .aspectRatio(aspect.coerceIn(0.5f, 2f))
                    .clip(RoundedCornerShape(12.dp))
                    .background(MaterialTheme.colorScheme.surfaceContainerHigh)
                    .clickable(onClick = open),
                contentAlignment = Alignment.Center,
            ) {
                // The full image is preferred. The thumbnail fills in while loading, and also
                // after a failed load.
                val shown = image ?: tiny
                when {
                    shown != null -> Image(
                        bitmap = shown,
                        contentDescription = b.caption ?: "Photo",
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                    )
                    // The failure text appears only when there is nothing to draw, so a failed
                    // photo with a thumbnail still shows the thumbnail.
                    state.value == "failed" -> Text(
                        "This photo couldn't be opened",
                        color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall,
                    )
                    else -> CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp)
                }
            }
        } else {
            // Doc / voice / video: a compact card.
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .clickable(onClick = open)
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val icon = when (b.kind) {
                    // The icon compares the shared VoicePlayer.playing id with this message, so
                    // only the bubble that is playing shows Stop.
                    FileKind.Voice -> if (playing.value == m.id) Icons.Outlined.Stop else Icons.Outlined.PlayArrow
                    FileKind.Video -> Icons.Outlined.PlayArrow
                    else -> Icons.AutoMirrored.Outlined.InsertDriveFile
                }
                Box(
                    modifier = Modifier
                        .size(40.dp)
                        .clip(RoundedCornerShape(20.dp))
                        .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)),
                    contentAlignment = Alignment.Center,
                ) {
                    // While loading, the spinner takes the place of the icon inside the circle.
                    if (state.value == "loading") {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
                    } else {
                        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
                    }
                }
                Spacer(Modifier.width(10.dp))
                Column {
                    Text(
                        when (b.kind) {
                            FileKind.Voice -> "Voice message"
                            FileKind.Video -> "Video"
                            else -> b.name
                        },
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    // A 61,500 ms voice note of 48,000 bytes gives "1:01 · 48 KB". A missing
                    // duration leaves just the size.
                    val meta = listOf(durationLabel(b.durationMs), sizeLabel(b.size))
                        .filter { it.isNotEmpty() }
                        .joinToString(" · ")
                    // Appended after the meta text, so a failed document reads, for example, "48
                    // KB · couldn't be opened".
                    val failNote = if (state.value == "failed") " · couldn't be opened" else ""
                    Text(
                        meta + failNote,
                        color = Q.colors.inkSoft, style = MaterialTheme.typography.labelSmall,
                    )
                }
            }
        }
        // A voice transcript, then a caption, under the file.
        b.transcript?.takeIf { it.isNotBlank() }?.let {
            // The transcript is wrapped in curly quotes and drawn in the soft colour, which sets
            // it apart from the caption below it.
            Text(
                "“$it”",
                modifier = Modifier.padding(top = 6.dp),
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        b.caption?.takeIf { it.isNotBlank() }?.let {
            Text(
                it,
                modifier = Modifier.padding(top = 6.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
