/*
 * Hashes a list of byte values with the JDK's SHA-256 and returns lowercase hex.
 */
package im.moria.app.core

import java.security.MessageDigest

/** SHA-256 of a byte list (0..255 each, as [Int]s), as lowercase hex. */
fun sha256HexOfBytes(bytes: List<Int>): String {
    val digest = MessageDigest.getInstance("SHA-256")
    // toByte keeps the low 8 bits, so 255 becomes -1 with identical bits.
    val input = ByteArray(bytes.size) { bytes[it].toByte() }
    return digest.digest(input).joinToString("") { "%02x".format(it) }
}
