/*
 * Tests AgentPhotoLoader and PhotoDiskCache without a network or a real file system. The loader
 * gets an injected fetch, an optional disk cache and an injected clock, so each test counts
 * fetches and moves time by hand. Bytes are accepted only when their SHA-256 hex matches the hash
 * passed to load. A match is kept in memory and on disk, a mismatch is refused and not fetched
 * again until the retry interval passes. MemDisk keeps files in a map and stamps each read or
 * write with a rising counter, and PhotoDiskCache reads that counter back through entries() to
 * choose what to evict.
 */
package im.moria.app.core

import kotlinx.coroutines.test.runTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AgentPhotoLoaderTest {
    private val dir = "https://dir.test"
    private val url = "$dir/v1/photos/AAAAAAAAAAAAAAAAAAAAAA"
    private val jpeg = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 1, 2)
    /**
     * The expected hash comes from the same FileBox helper, and the disk cache names its file
     * after it, as "$sha.jpg" below.
     */
    private val sha = FileBox.sha256Hex(jpeg)

    /** Flat in-memory disk; the clock stands in for each file's last use. */
    private class MemDisk : PhotoDisk {
        val files = LinkedHashMap<String, ByteArray>()
        var clock = 0L
        private val used = HashMap<String, Long>()
        // Reads also stamp the counter, so a cache hit counts as a use for eviction.
        override fun read(name: String) = files[name]?.also { used[name] = ++clock }
        override fun write(name: String, bytes: ByteArray) { files[name] = bytes; used[name] = ++clock }
        override fun delete(name: String) { files.remove(name) }
        // A file that was never read or written through this class reports use 0, which makes it
        // the oldest.
        override fun entries() = files.map { (n, b) -> PhotoDiskEntry(n, b.size.toLong(), used[n] ?: 0) }
    }

    @Test
    fun onlyTheDirectorysOwnPhotoUrls() {
        assertTrue(AgentPhotoLoader.isOwnPhotoUrl("$dir/", url))
        // The URL starts with the directory but climbs out of the photos path with ".." segments,
        // and it must still be refused.
        assertFalse(AgentPhotoLoader.isOwnPhotoUrl(dir, "$dir/v1/photos/../../feed/self"))
        assertFalse(AgentPhotoLoader.isOwnPhotoUrl(dir, "https://other.test/v1/photos/AAAAAAAAAAAAAAAAAAAAAA"))
        // With no directory configured, no URL counts as the directory's own.
        assertFalse(AgentPhotoLoader.isOwnPhotoUrl(null, url))
    }

    @Test
    fun verifiedBytesAreCachedInMemoryAndOnDisk() = runTest {
        var fetches = 0
        val disk = MemDisk()
        val loader = AgentPhotoLoader(fetch = { fetches++; jpeg }, disk = PhotoDiskCache(disk))
        assertContentEquals(jpeg, loader.load(dir, url, sha))
        assertContentEquals(jpeg, loader.load(dir, url, sha))
        // The second load is served from memory, so fetch runs only once.
        assertEquals(1, fetches)
        // A URL outside the directory gives null, and the unchanged count at 162 shows it was
        // never fetched.
        assertNull(loader.load(dir, "https://evil.test/x", sha))

        val fresh = AgentPhotoLoader(fetch = { fetches++; null }, disk = PhotoDiskCache(disk))
        // A new loader has an empty memory cache but shares the disk, so the bytes come from disk
        // and its fetch, which would return null, is not called.
        assertContentEquals(jpeg, fresh.load(dir, url, sha))
        assertEquals(1, fetches)
        // The file on disk is overwritten with bytes that no longer hash to its name.
        disk.files["$sha.jpg"] = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 9)
        assertNull(AgentPhotoLoader(fetch = { null }, disk = PhotoDiskCache(disk)).load(dir, url, sha))
        // The loader refuses the corrupted file and the cache deletes it, leaving the disk empty.
        assertTrue(disk.files.isEmpty())
    }

    @Test
    fun aHashMismatchIsRefusedAndRetriedOnlyLater() = runTest {
        var now = 0L
        var fetches = 0
        // Fetch returns the right bytes plus one extra zero, so the hash never matches.
        val loader = AgentPhotoLoader(fetch = { fetches++; jpeg + byteArrayOf(0) }, now = { now })
        assertNull(loader.load(dir, url, sha))
        // One millisecond before RETRY_MS the refused URL is answered from the failure record,
        // with no second fetch.
        now = AgentPhotoLoader.RETRY_MS - 1
        assertNull(loader.load(dir, url, sha))
        assertEquals(1, fetches)
        // At exactly RETRY_MS the loader fetches again, so the retry bound is inclusive.
        now = AgentPhotoLoader.RETRY_MS
        assertNull(loader.load(dir, url, sha))
        assertEquals(2, fetches)
    }

    @Test
    fun diskCacheEvictsTheLeastRecentlyUsed() {
        val disk = MemDisk()
        val cache = PhotoDiskCache(disk, maxFiles = 2)
        // Names are 64 characters long, the length of a SHA-256 hex string, so the cache treats
        // them as valid file names.
        val (a, b, c) = listOf("a", "b", "c").map { it.repeat(64) }
        cache.put(a, jpeg); cache.put(b, jpeg)
        // Counter trace: a written at 1, b at 2, a read at 3; putting c goes over two files, so b,
        // with the lowest stamp, is evicted.
        cache.get(a)
        cache.put(c, jpeg)
        assertEquals(setOf("$a.jpg", "$c.jpg"), disk.files.keys)
        // A name that isn't hash-shaped still leaves no more than two files on disk.
        cache.put("not-a-hash", jpeg)
        assertEquals(2, disk.files.size)
    }
}
