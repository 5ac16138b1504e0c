/*
 * The platform types the screens use, in their desktop form: a picked file, the attach pickers,
 * the recorder and recorded voice notes, voice playback, the file clipboard, and the device's own
 * settings (a java.util.prefs node) with the per-chat notification modes kept in them.
 */
package im.moria.app

import java.awt.Image
import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.file.Files
import java.util.prefs.Preferences
import javax.imageio.ImageIO
import javax.sound.sampled.AudioSystem
import javax.sound.sampled.Clip
import javax.sound.sampled.LineEvent
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** A file the user picked or pasted, ready to send. */
class PickedFile(val bytes: ByteArray, val name: String, val mime: String)

/** The ways to attach: photo library, camera, file. Null where the platform has none. */
class AttachPickers(val photo: (() -> Unit)?, val camera: (() -> Unit)?, val file: (() -> Unit)?)

/** A strip of recent photos; desktop has none. */
interface RecentPhotos

/** Records a voice note. */
interface VoiceRecorder {
    /** False when the microphone can't be used. */
    suspend fun start(): Boolean

    /** The note, or null when it was too short. */
    suspend fun stop(): RecordedVoice?
}

class RecordedVoice(val bytes: ByteArray, val mime: String, val durationMs: Long)

/** Plays one voice note at a time; [playing] holds the id of the message being played. */
object VoicePlayer {
    private val _playing = MutableStateFlow<String?>(null)
    val playing: StateFlow<String?> = _playing
    private var clip: Clip? = null

    /** Plays what the Java sound system can decode; anything else opens in the OS player. */
    fun play(id: String, bytes: ByteArray, mime: String) {
        stop()
        val c = runCatching {
            AudioSystem.getClip().apply { open(AudioSystem.getAudioInputStream(ByteArrayInputStream(bytes))) }
        }.getOrNull()
        if (c == null) {
            openFile(bytes, "voice", mime)
            return
        }
        c.addLineListener { e -> if (e.type == LineEvent.Type.STOP && clip === c) stop() }
        clip = c
        _playing.value = id
        c.start()
    }

    fun stop() {
        val c = clip
        clip = null
        _playing.value = null
        c?.close()
    }
}

/** Reads files and images off the system clipboard, for paste-to-attach. */
class FileClipboard {
    /** The clipboard's contents as MIME types. */
    fun mimeTypes(): List<String> = runCatching {
        Toolkit.getDefaultToolkit().systemClipboard.availableDataFlavors.map { it.primaryType + "/" + it.subType }
    }.getOrDefault(emptyList())

    /** The first copied file, or a copied image as PNG; null when the clipboard holds neither. */
    fun read(): PickedFile? = runCatching {
        val clip = Toolkit.getDefaultToolkit().systemClipboard
        when {
            clip.isDataFlavorAvailable(DataFlavor.javaFileListFlavor) -> {
                val f = (clip.getData(DataFlavor.javaFileListFlavor) as List<*>).firstOrNull() as? File
                f?.let { PickedFile(it.readBytes(), it.name, Files.probeContentType(it.toPath()) ?: "application/octet-stream") }
            }
            clip.isDataFlavorAvailable(DataFlavor.imageFlavor) -> {
                val img = clip.getData(DataFlavor.imageFlavor) as Image
                val buf = BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_ARGB)
                buf.createGraphics().apply { drawImage(img, 0, 0, null); dispose() }
                val out = ByteArrayOutputStream()
                ImageIO.write(buf, "png", out)
                PickedFile(out.toByteArray(), "Pasted image.png", "image/png")
            }
            else -> null
        }
    }.getOrNull()
}

fun getPlatformFileClipboard(): FileClipboard = FileClipboard()

/** Settings that belong to this device, not the account; [flushDeviceSettings] writes them out. */
object DeviceSettings {
    private val node: Preferences get() = Preferences.userRoot().node("im.moria.app.ui")

    fun get(key: String): String? = node.get(key, null)

    fun put(key: String, value: String) = node.put(key, value)
}

/** How each chat notifies on this device: "all", "mentions" or "off". */
object NotifySettings {
    fun get(conversationId: String): String = DeviceSettings.get("notify.$conversationId") ?: "all"

    fun set(conversationId: String, mode: String) = DeviceSettings.put("notify.$conversationId", mode)
}
