/*
 * The link one device shows (as a QR code) to bring another into the account, and the short
 * check words both devices show so the user can see they are talking to each other.
 */
package im.moria.app.core

/** Device-link URLs of the form `https://<host>/link#<id>.<secret>` (secret: 32 hex characters). */
object DeviceLink {
    class Parsed(val id: String, val secret: String)

    private val ID = Regex("^[A-Za-z0-9_-]{1,64}$")
    private val SECRET = Regex("^[0-9a-f]{32}$")

    fun url(host: String, id: String, secret: String): String = "https://$host/link#$id.$secret"

    /** The id and secret of a device link, or null when [url] isn't one. */
    fun parse(url: String): Parsed? {
        val fragment = url.trim().substringAfter("/link#", "")
        val id = fragment.substringBefore('.', "")
        val secret = fragment.substringAfter('.', "")
        return if (ID.matches(id) && SECRET.matches(secret)) Parsed(id, secret) else null
    }

    /** Four BIP-39 words from the hash of the secret and id; both devices compute the same ones. */
    fun sas(secret: String, id: String): List<String> {
        val h = FileBox.sha256Hex("$secret.$id".encodeToByteArray())
        return (0 until 4).map { i -> BIP39_WORDS[h.substring(i * 3, i * 3 + 3).toInt(16) % BIP39_WORDS.size] }
    }
}
