/*
 * Keeps a count- and byte-bounded cache of photos in a PhotoDisk, keyed by lowercase SHA-256 hex
 * and stored as "<hash>.jpg". Every entry point checks the key against HASH first, so malformed
 * keys never reach the disk. put writes the file and then trims, and disk exceptions are swallowed
 * by runCatching.
 */
package im.moria.app.core

/**
 * Bounds the offline photo cache: pure eviction policy over a [PhotoDisk]. A write that would
 * exceed [maxFiles] or [maxBytes] evicts the oldest cached photos (by [PhotoDiskEntry.lastUsed])
 * until it fits. Unexpected IO failure is absorbed (dropped, never thrown): a cache write error
 * must not abort the surrounding sync.
 */
class PhotoDiskCache(
    private val disk: PhotoDisk,
    private val maxFiles: Int = MAX_FILES,
    private val maxBytes: Long = MAX_BYTES,
) {
    /** Fetch a cached thumbnail. Null on miss.  @param sha256 64-char lowercase hex */
    fun get(sha256: String): ByteArray? =
        if (!HASH.matches(sha256)) null else runCatching { disk.read(name(sha256)) }.getOrNull()

    /**
     * Store a thumbnail, then enforce the bound (evict oldest-first until within
     * maxFiles/maxBytes). A bad sha256 or an IO failure is dropped.
     */
    fun put(sha256: String, bytes: ByteArray) {
        if (!HASH.matches(sha256)) return
        // Write and trim share one runCatching, so a trim that throws after a successful write
        // still leaves the new file in place.
        runCatching {
            disk.write(name(sha256), bytes)
            trim()
        }
    }

    /** Drop one cached photo. Best-effort (a failed removal is absorbed). */
    fun remove(sha256: String) {
        if (HASH.matches(sha256)) runCatching { disk.delete(name(sha256)) }
    }

    /** Evict oldest-first until the cache satisfies maxFiles/maxBytes. */
    private fun trim() {
        var count = 0
        var total = 0L
        // Walks entries newest first with running totals; once the count or the byte total passes
        // its limit, that entry and every older one is deleted. With maxFiles 200, entries 201
        // onward by recency go.
        for (e in disk.entries().sortedByDescending { it.lastUsed }) {
            count++
            total += e.size
            if (count > maxFiles || total > maxBytes) disk.delete(e.name)
        }
    }

    private fun name(sha256: String): String = "$sha256.jpg"

    companion object {
        const val MAX_FILES = 200

        const val MAX_BYTES = 10L * 1024 * 1024

        /**
         * Exactly 64 lowercase hex characters; uppercase hex is rejected.
         */
        private val HASH = Regex("^[0-9a-f]{64}\$")
    }
}
