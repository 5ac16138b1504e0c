/*
 * Converts a 32-byte hex key to 24 words and back, using the first SHA-256 byte of the key as a
 * checksum. Both directions go through a 264-character bit string. parse splits pasted text into
 * candidate words for keyFromWords. keyFromWords returns null on a bad word count, an unknown word
 * or a checksum mismatch.
 */
package im.moria.app.core

import java.security.SecureRandom

/**
 * BIP-39 24-word recovery words over the 32-byte account key. The wordlist lives in
 * [BIP39_WORDS].
 */
object Recovery {
    /** BIP-39: 32-byte key plus an 8-bit SHA-256 checksum gives 264 bits, 11 bits per word. */
    fun wordsFromKey(keyHex: String): List<String> {
        val key = keyHex.chunked(2).map { it.toInt(16) }
        require(key.size == 32) { "key must be 32 bytes" }
        // Only the first digest byte is used: 256 key bits plus 8 gives 264, exactly 24 slices of
        // 11.
        val check = sha256Bytes(key)[0]
        val bits =
            buildString {
                for (b in key) append(b.toString(2).padStart(8, '0'))
                append(check.toString(2).padStart(8, '0'))
            } // 264 bits
        // Each 11-bit slice indexes 0..2047 into BIP39_WORDS; for example "00000000011" selects
        // index 3.
        return (0 until 24).map { i -> BIP39_WORDS[bits.substring(i * 11, i * 11 + 11).toInt(2)] }
    }

    /** 24 words -> 32-byte key hex, verifying the checksum. null on bad count/word/checksum. */
    fun keyFromWords(words: List<String>): String? {
        // Trims, lowercases and drops blank entries before the count check, so stray spaces or
        // empty items do not fail the count.
        val w = words.map { it.trim().lowercase() }.filter { it.isNotEmpty() }
        if (w.size != 24) return null
        val bits =
            buildString {
                for (word in w) {
                    val i = BIP39_WORDS.indexOf(word)
                    // buildString's lambda is inline, so this return leaves keyFromWords itself:
                    // one unknown word yields null.
                    if (i < 0) return null
                    append(i.toString(2).padStart(11, '0'))
                }
            }
        val key = (0 until 32).map { bits.substring(it * 8, it * 8 + 8).toInt(2) }
        val checksum = bits.substring(256, 264).toInt(2)
        // Recomputes the checksum from the rebuilt key; a mistyped but valid word almost always
        // fails here.
        if (sha256Bytes(key)[0] != checksum) return null
        return key.joinToString("") { it.toString(16).padStart(2, '0') }
    }

    /** A new random 32-byte account key, as 64 lowercase hex characters. */
    fun randomKey(): String =
        ByteArray(32).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** Robust parse: split on any non-letter run, drop empties. */
    fun parse(text: String): List<String> = text.lowercase().split(Regex("[^a-z]+")).filter { it.isNotEmpty() }

    /** SHA-256 of a byte list (0..255 each), as a byte list. */
    private fun sha256Bytes(bytes: List<Int>): List<Int> =
        sha256HexOfBytes(bytes).chunked(2).map { it.toInt(16) }
}
