/*
 * Hashing for file and photo bytes.
 */
package im.moria.app.core

import java.security.MessageDigest

object FileBox {
    /** SHA-256 of the bytes, as lowercase hex. */
    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
