/*
 * Provides the desktop (JVM) side of the platform hooks. System properties supply the name and
 * version strings, java.time formats timestamps in the default zone, and AWT handles the
 * clipboard, file dialog, browser, file opening, taskbar badge and crash handler. Skia decodes and
 * re-encodes images. Composable hooks wrap their lambda or handler in remember so callers get a
 * stable object across recompositions. Features the desktop lacks return null or do nothing, so
 * callers can hide them.
 */
package im.moria.app

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.platform.UriHandler
import im.moria.app.core.desktopUsagePlatform
import im.moria.app.protocol.MAX_AGENT_PHOTO_BYTES
import im.moria.app.protocol.isLinkUrl
import java.awt.Desktop
import java.awt.FileDialog
import java.awt.Frame
import java.awt.Taskbar
import java.awt.Toolkit
import java.awt.datatransfer.StringSelection
import java.io.File
import java.net.InetAddress
import java.net.URI
import java.nio.file.Files
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.prefs.Preferences
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import org.jetbrains.skia.Rect
import org.jetbrains.skia.SamplingMode
import org.jetbrains.skia.Surface

/**
 * Falls back to "Desktop" only when the os.name property is absent.
 */
val platformName = System.getProperty("os.name") ?: "Desktop"

/** The packaged app version; "dev" when `moria.version` is unset. */
val appVersion: String = System.getProperty("moria.version") ?: "dev"

/**
 * A single shared 24-hour hours:minutes formatter used by formatTime and localTimeIn.
 */
private val TIME = DateTimeFormatter.ofPattern("HH:mm")

val sendsOnEnter = true

// Desktop is pointer/keyboard-first.
var isTouchFirst: Boolean = false
    /**
     * The setter is private to this file, so other code can only read the flag.
     */
    private set
var isIosAppOnMac: Boolean = false
    private set

/** Platform token for usage reporting; see [desktopUsagePlatform]. */
val usagePlatform: String = desktopUsagePlatform(System.getProperty("os.name") ?: "")

/** Same as [appVersion]. */
val usageVersion: String get() = appVersion

/** OS name and version, e.g. for bug reports. */
val osVersion: String = run {
    val name = System.getProperty("os.name") ?: "Desktop"
    // An unset os.version becomes empty, and trim then drops the trailing space, so "Linux "
    // becomes "Linux".
    val version = System.getProperty("os.version").orEmpty()
    "$name $version".trim()
}

fun nowMillis(): Long = System.currentTimeMillis()

/** Desktop has no hardware back gesture; the in-chat back button covers it. */
@Composable
fun PlatformBackHandler(enabled: Boolean, onBack: () -> Unit) {
}

/** Copies the text to the system clipboard. */
@Composable
fun rememberShareText(): (String) -> Unit = remember {
    { text: String ->
        Toolkit.getDefaultToolkit().systemClipboard.setContents(StringSelection(text), null)
    }
}

@Composable
fun rememberQrScanner(onResult: (String) -> Unit): (() -> Unit)? = null

fun deviceModelName(): String {
    // Matches by substring on the lowercased name, so "Windows 11" gives "Windows PC". Anything
    // matching neither "mac" nor "win" counts as Linux.
    val os = System.getProperty("os.name").lowercase()
    val kind = when {
        os.contains("mac") -> "Mac"
        os.contains("win") -> "Windows PC"
        else -> "Linux computer"
    }
    // The host lookup can throw, in which case only the kind is returned. A domain suffix is cut,
    // so "box.local" becomes "box", and a blank name or "localhost" is dropped.
    val host = runCatching { InetAddress.getLocalHost().hostName }.getOrNull()
        ?.substringBefore('.')
        ?.takeIf { it.isNotBlank() && it != "localhost" }
    return if (host != null) "$kind ($host)" else kind
}

@Composable
fun platformColorScheme(dark: Boolean): ColorScheme? = null

@Composable
fun rememberHaptic(): () -> Unit = remember { {} }

/**
 * Converts to the system zone before formatting, so the same instant can read differently on
 * machines in other zones.
 */
fun formatTime(at: Long): String = Instant.ofEpochMilli(at).atZone(ZoneId.systemDefault()).format(TIME)

fun formatDay(at: Long): String {
    val zone = ZoneId.systemDefault()
    // Compares calendar dates in the system zone rather than 24-hour spans. A time just before
    // midnight yesterday still counts as "Yesterday".
    val d = Instant.ofEpochMilli(at).atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    return when (d) {
        today -> "Today"
        today.minusDays(1) -> "Yesterday"
        else -> d.format(DateTimeFormatter.ofPattern(if (d.year == today.year) "d MMM" else "d MMM yyyy"))
    }
}

@Composable
fun rememberLinkOpener(): UriHandler = remember {
    object : UriHandler {
        override fun openUri(uri: String) {
            // URIs that isLinkUrl rejects are ignored without any error.
            if (!isLinkUrl(uri)) return
            // A malformed URI or an unsupported Desktop action throws; runCatching swallows that,
            // so a failed open is silent.
            runCatching { Desktop.getDesktop().browse(URI(uri)) }
        }
    }
}

/** AWT FileDialog is the desktop "picker": blocking, native, no deps. The chosen file is handed on with its probed
 * MIME type, or "application/octet-stream" when none is known. */
@Composable
fun rememberFilePicker(onPicked: (PickedFile) -> Unit): (() -> Unit)? {
    // The remembered lambda below is built once. Reading through this state makes it call the
    // newest onPicked, not the one captured first.
    val latest = rememberUpdatedState(onPicked)
    return remember {
        pick@{
            // Setting a LOAD dialog visible blocks the calling thread until the user closes it.
            // The dialog has no owner frame.
            val dialog = FileDialog(null as Frame?, "Send a file", FileDialog.LOAD).apply { isVisible = true }
            // Cancelling leaves files empty, so the callback is never invoked. The dialog is
            // disposed either way, once its choice is read.
            val chosen = dialog.files.firstOrNull().also { dialog.dispose() } ?: return@pick
            // Reads the whole file into memory before handing it on.
            val bytes = chosen.readBytes()
            val name = chosen.name
            val mime = Files.probeContentType(chosen.toPath()) ?: "application/octet-stream"
            latest.value(PickedFile(bytes, name, mime))
        }
    }
}

/**
 * Any decode failure inside Skia becomes null instead of an exception.
 */
fun decodeImage(bytes: ByteArray): ImageBitmap? = runCatching {
    Image.makeFromEncoded(bytes).toComposeImageBitmap()
}.getOrNull()

/** Save the received bytes to a temp file under a sanitized version of `name`, then open it with the OS default
 * app. The file is deleted on exit. */
fun openFile(bytes: ByteArray, name: String, mime: String) {
    // Each call gets a fresh temp directory, so two files with the same name never overwrite each
    // other.
    val dir = Files.createTempDirectory("moria-file").toFile()
    // Keep the chosen name but replace anything outside a safe set (no separators, control chars or quotes).
    val base = name.replace(Regex("[^A-Za-z0-9._ -]"), "_").ifBlank { "file" }
    val f = File(dir, base)
    f.writeBytes(bytes)
    // The file is removed when the JVM exits normally.
    f.deleteOnExit()
    runCatching { Desktop.getDesktop().open(f) }
}

/**
 * The first two slots are null on desktop; only the file picker is supplied.
 */
@Composable
fun rememberAttachPickers(onPicked: (PickedFile) -> Unit): AttachPickers =
    AttachPickers(null, null, rememberFilePicker(onPicked))

/** No recent-photos strip on desktop: the file picker is the path. */
@Composable
fun rememberRecentPhotos(): RecentPhotos? = null

/** Mic capture is not wired on desktop, so the mic stays hidden. */
@Composable
fun rememberVoiceRecorder(): VoiceRecorder? = null

/** No on-device speech recognizer on desktop. */
suspend fun transcribe(bytes: ByteArray, mime: String): String? = null

/** Always false on desktop. */
fun reduceMotion(): Boolean = false

/** Center-crop to a square of [side] pixels and re-encode as JPEG, lowering the quality until it fits [maxBytes]. */
fun squareJpeg(bytes: ByteArray, side: Int = 512, maxBytes: Int = MAX_AGENT_PHOTO_BYTES): ByteArray? =
    skiaSquareJpeg(bytes, side, maxBytes)

/** Scrub by shrinking: re-encode as JPEG at a lower long edge so the original metadata is dropped. Returns null if
 * the image cannot be decoded. */
fun shrinkPhoto(bytes: ByteArray, maxSide: Int, quality: Int): ByteArray? {
    val image = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return null
    // The scale is capped at 1, so images are never enlarged. For example, 4000x3000 with maxSide
    // 1600 gives 0.4, which yields 1600x1200.
    val scale = minOf(1f, maxSide.toFloat() / maxOf(image.width, image.height))
    // The floor of 1 keeps extreme aspect ratios from producing a zero-size surface.
    val w = maxOf(1, (image.width * scale).toInt())
    val h = maxOf(1, (image.height * scale).toInt())
    val surface = Surface.makeRasterN32Premul(w, h)
    surface.canvas.clear(0xFFFFFFFF.toInt()) // flatten onto white so transparent PNG/GIF frames do not turn into black in JPEG
    surface.canvas.drawImageRect(
        image,
        Rect.makeWH(image.width.toFloat(), image.height.toFloat()),
        Rect.makeWH(w.toFloat(), h.toFloat()),
        SamplingMode.LINEAR,
        null,
        true,
    )
    // Returns null if the JPEG encode fails.
    val data = surface.makeImageSnapshot().encodeToData(EncodedImageFormat.JPEG, quality)
    return data?.bytes
}

fun deviceTimeZone(): String = ZoneId.systemDefault().id

/** Current wall-clock time ("HH:mm") in [zone], or null if the zone id is invalid. */
fun localTimeIn(zone: String): String? = runCatching {
    // ZoneId.of throws on an unknown id, and runCatching turns that into null.
    ZonedDateTime.now(ZoneId.of(zone)).format(TIME)
}.getOrNull()

private fun skiaSquareJpeg(bytes: ByteArray, side: Int, maxBytes: Int): ByteArray? {
    val image = runCatching { Image.makeFromEncoded(bytes) }.getOrNull() ?: return null
    // The crop source is the largest centered square. For 1200x800, edge is 800 and the source
    // rect starts at x=200, y=0.
    val edge = minOf(image.width, image.height).toFloat()
    val surface = Surface.makeRasterN32Premul(side, side)
    surface.canvas.clear(0xFFFFFFFF.toInt()) // flatten onto white, as shrinkPhoto does
    surface.canvas.drawImageRect(
        image,
        Rect.makeXYWH((image.width - edge) / 2, (image.height - edge) / 2, edge, edge),
        Rect.makeWH(side.toFloat(), side.toFloat()),
        SamplingMode.LINEAR,
        null,
        true,
    )
    val snap = surface.makeImageSnapshot()
    // Step the quality down until the encoded size fits.
    for (q in listOf(85, 75, 65, 55, 45, 35)) {
        val data = snap.encodeToData(EncodedImageFormat.JPEG, q) ?: continue
        if (data.size <= maxBytes) return data.bytes
    }
    return null
}

/** Retracting read notifications from the OS tray is not supported on compose-desktop. */
fun clearReadNotifications(conversationId: String, readUpTo: Long) { /* unsupported on compose-desktop */ }

/** Show the unread-message count on the OS dock/taskbar badge via java.awt.Taskbar. Not every OS supports it, so
 * the call is guarded by isSupported and swallows any throw. */
fun setAppBadge(count: Int) {
    runCatching {
        // runCatching is inline, so this return exits setAppBadge itself.
        if (!Taskbar.isTaskbarSupported()) return
        val tb = Taskbar.getTaskbar()
        if (tb.isSupported(Taskbar.Feature.ICON_BADGE_TEXT)) {
            // Zero or negative counts clear the badge, and counts above 99 show "99+", so 150
            // gives "99+".
            tb.setIconBadge(if (count > 0) (if (count > 99) "99+" else count.toString()) else null)
        }
    }
}

/** Uncaught-crash sink. Runs [onCrash] first, then chains to the previous handler, or prints the trace like the
 * JVM default when there is none. */
fun installCrashHook(onCrash: (Throwable) -> Unit) {
    // The previous handler is captured before replacement so the new handler can chain to it.
    val previous = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, error ->
        runCatching { onCrash(error) }
        if (previous != null) previous.uncaughtException(thread, error)
        else { System.err.print("Exception in thread \"${thread.name}\" "); error.printStackTrace() }
    }
}

/** Persist the UI preference node now. flush() is best-effort and swallows its throws. */
fun flushDeviceSettings() {
    // flush forces pending changes in this node to the backing store now, and any failure is
    // ignored.
    runCatching { Preferences.userRoot().node("im.moria.app.ui").flush() }
}
