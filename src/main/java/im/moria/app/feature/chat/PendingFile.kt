/*
 * Prepares a file the user has picked or pasted for sending in chat and shows it as a pending
 * attachment above the compose field. photoForSending decides whether a large photo is re-encoded
 * to a smaller JPEG or sent as picked, while fileKindOf sorts a mime into photo, video or other
 * file for both the label and the preview. The paste helpers recognise the paste key gesture, tell
 * whether clipboard flavors hold a file, and name a pasted image. PendingFileStrip renders the
 * pending file and leaves removal to its caller.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.InsertDriveFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import im.moria.app.PickedFile
import im.moria.app.decodeImage
import im.moria.app.getPlatformFileClipboard
import im.moria.app.model.FileKind
import im.moria.app.shrinkPhoto
import im.moria.app.theme.Q

/**
 * Passed with PHOTO_QUALITY to shrinkPhoto by the default shrink in photoForSending.
 */
const val PHOTO_MAX_SIDE = 1600

const val PHOTO_QUALITY = 80

/**
 * The size test is strictly greater, so a photo of 409,600 bytes or less is never re-encoded.
 */
const val PHOTO_SMALL_BYTES = 400 * 1024

// Photos the engine can re-encode to a small JPEG before sending; anything
// else (videos, GIFs, vector, undecodable bytes) is sent as the user picked it.
private val shrinkable = setOf("image/jpeg", "image/png", "image/heic", "image/heif", "image/webp")

// Reads the system clipboard for files (image/file).
val LocalFileClipboard = staticCompositionLocalOf { getPlatformFileClipboard() }

/**
 * Prefixes are matched case-sensitively, so an empty or unrecognised mime yields File.
 */
fun fileKindOf(mime: String): FileKind =
    when {
        mime.startsWith("image/") -> FileKind.Photo
        mime.startsWith("video/") -> FileKind.Video
        else -> FileKind.File
    }

// The file as it should be sent: a large photo is re-encoded to a small JPEG,
// kept only when it comes out smaller; anything it can't encode, videos and
// other files go up exactly as the user picked them. The encode runs on the
// caller's thread.
fun photoForSending(
    f: PickedFile,
    shrink: (ByteArray) -> ByteArray? = {
        shrinkPhoto(
            it,
            PHOTO_MAX_SIDE,
            PHOTO_QUALITY,
        )
    },
): PickedFile {
    // Null means the original is sent. An exception thrown by shrink becomes null through
    // runCatching, and a result that is not strictly smaller is dropped. For example, a
    // 2,000,000-byte PNG shrunk to 300,000 bytes is kept, but a 500,000-byte JPEG that comes out
    // at 520,000 bytes is discarded.
    val shrunk =
        if (f.mime.lowercase() in shrinkable && f.bytes.size > PHOTO_SMALL_BYTES) {
            runCatching { shrink(f.bytes) }.getOrNull()?.takeIf { it.size < f.bytes.size }
        } else {
            null
        }
    return shrunk?.let {
        // Only the last extension is swapped: "IMG_1.heic" becomes "IMG_1.jpg", and "scan" with no
        // dot stays "scan.jpg". A name such as ".png" leaves a blank base and becomes "photo.jpg".
        val base = f.name.substringBeforeLast('.').ifBlank { "photo" }
        PickedFile(it, "$base.jpg", "image/jpeg")
    } ?: f
}

fun pendingFileLabel(f: PickedFile): String {
    // Uses the same classification as the thumbnail, so the label always agrees with whether a
    // preview image is shown.
    val kind = when (fileKindOf(f.mime)) {
        FileKind.Photo -> "Photo"
        FileKind.Video -> "Video"
        else -> "File"
    }
    return "$kind · ${sizeLabel(f.bytes.size.toLong())} · add a caption or send"
}

// True for the paste gesture (⌘V on macOS, Ctrl+V elsewhere) — the shortcut
// for pasting a copied file into the compose bar.
fun isPasteShortcut(event: KeyEvent): Boolean =
    event.type == KeyEventType.KeyDown &&
        event.key == Key.V &&
        (event.isMetaPressed || event.isCtrlPressed)

// True when the clipboard offers any non-text flavor, i.e. something to attach
// as a file rather than paste as text.
fun clipTypesHoldFile(mimeTypes: List<String>): Boolean = mimeTypes.any { !it.startsWith("text/") }

// The attached name for a pasted image, matching its mime.
fun pastedImageName(mime: String): String {
    // Any mime not listed, including "image/png" itself, gets the png extension.
    val ext = when (mime) {
        "image/jpeg" -> "jpg"
        "image/webp" -> "webp"
        "image/gif" -> "gif"
        else -> "png"
    }
    return "Pasted image.$ext"
}

// The pending-file preview rendered just above the compose field: a
// thumbnail + name + size strip with a remove ✕.
@Composable
fun PendingFileStrip(
    f: PickedFile,
    onRemove: () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp),
        shape = MaterialTheme.shapes.small,
        color = Q.colors.card,
    ) {
        Row(Modifier.padding(start = 8.dp, top = 6.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            // Keyed on f, so decoding runs again only when a different file becomes pending.
            // Non-photos skip decoding entirely, and any null thumbnail falls back to the generic
            // file icon.
            val thumb = remember(f) { if (fileKindOf(f.mime) == FileKind.Photo) decodeImage(f.bytes) else null }
            if (thumb != null) {
                Image(thumb, contentDescription = null, contentScale = ContentScale.Crop, modifier = Modifier.size(40.dp).clip(RoundedCornerShape(8.dp)))
            } else {
                Icon(Icons.AutoMirrored.Outlined.InsertDriveFile, null, tint = Q.colors.inkSoft, modifier = Modifier.size(40.dp).padding(8.dp))
            }
            Spacer(Modifier.width(10.dp))
            // The weight gives the text all remaining width, which keeps the remove button at the
            // end and lets a long name ellipsize.
            Column(Modifier.weight(1f)) {
                Text(f.name, style = MaterialTheme.typography.titleSmall, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(pendingFileLabel(f), color = Q.colors.inkSoft, style = MaterialTheme.typography.bodySmall, maxLines = 1)
            }
            // The strip clears nothing itself; the caller's onRemove has to drop the pending file.
            IconButton(onRemove) { Icon(Icons.Default.Close, contentDescription = "Remove attached file", modifier = Modifier.size(16.dp), tint = Q.colors.inkSoft) }
        }
    }
}
