/*
 * The folder that PhotoDiskCache keeps agent photos in: on the desktop, photos/ in the app's home
 * folder (MORIA_HOME, else ~/.moria). A file's last use is its modification time, renewed on read.
 */
package im.moria.app.core

import java.io.File

/** Flat file storage by name. */
interface PhotoDisk {
    fun read(name: String): ByteArray?
    fun write(name: String, bytes: ByteArray)
    fun delete(name: String)
    fun entries(): List<PhotoDiskEntry>
}

/** A stored file: its name, size in bytes and when it was last used (epoch ms). */
data class PhotoDiskEntry(val name: String, val size: Long, val lastUsed: Long)

/** The desktop photo folder, created on first use. */
fun agentPhotoDisk(): PhotoDisk? {
    val home = System.getenv("MORIA_HOME")?.takeIf { it.isNotBlank() } ?: "${System.getProperty("user.home")}/.moria"
    val dir = File(home, "photos")
    if (!dir.isDirectory && !dir.mkdirs()) return null
    return object : PhotoDisk {
        override fun read(name: String): ByteArray? {
            val f = File(dir, name)
            if (!f.isFile) return null
            f.setLastModified(System.currentTimeMillis())
            return f.readBytes()
        }

        override fun write(name: String, bytes: ByteArray) = File(dir, name).writeBytes(bytes)

        override fun delete(name: String) {
            File(dir, name).delete()
        }

        override fun entries(): List<PhotoDiskEntry> =
            dir.listFiles().orEmpty().filter { it.isFile }.map { PhotoDiskEntry(it.name, it.length(), it.lastModified()) }
    }
}
