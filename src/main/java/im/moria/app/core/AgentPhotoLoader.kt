/*
 * Resolves a directory agent's photo to verified bytes, or to null. The URL check comes first, and
 * a URL that fails it never reaches the caches or the network. After that, load tries the memory
 * map, then the disk cache, then the retry window, and only then fetchChecked. One Mutex guards
 * both maps, and it is held only for map reads and writes, never across disk or network work.
 */
package im.moria.app.core

import im.moria.app.core.net.httpBytes
import im.moria.app.protocol.AgentPhoto
import im.moria.app.protocol.photoBytesMatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Loads directory-agent photos. Safety bound: a URL is fetched only if it is
 * this directory's own `/v1/photos/{id}`, and only wins if it hashes to the
 * claimed `sha256`, so photo bytes are never trusted from the net as-is.
 * Bytes are cached in memory and, via [PhotoDiskCache], on disk. A miss —
 * wrong URL, unreachable, or bytes that fail the hash — returns null. A
 * failed fetch is negatively cached by (sha256, url) for [RETRY_MS]:
 * transient failures self-heal after that, and a dead photo stops costing
 * network round-trips on every call.
 *
 * Injectables ([fetch], [now], [sha256Hex], [disk]) keep the memory →
 * disk-hit → fetch → persist → negative-cache ladder testable; the singleton
 * wires the HTTP fetch and platform disk in.
 */
class AgentPhotoLoader(
    private val fetch: suspend (String) -> ByteArray? = ::fetchPhoto,
    private val sha256Hex: (ByteArray) -> String = FileBox::sha256Hex,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val disk: PhotoDiskCache? = null,
) {
    // Guards cache and failedAt; every access to either map goes through lock.withLock.
    private val lock = Mutex()
    private val cache = HashMap<String, ByteArray>()        // by claim sha256
    // Keyed by hash and URL together, so a failure on one URL does not block the same hash served
    // from another URL.
    private val failedAt = HashMap<String, Long>()          // per "$sha|$url", epoch ms

    suspend fun load(directoryUrl: String?, url: String, sha256: String): ByteArray? {
        if (!isOwnPhotoUrl(directoryUrl, url)) return null
        val key = "$sha256|$url"
        // Both values are read in one locked snapshot, and the lock is released before any disk or
        // network call.
        val (cached, recentlyFailed) = lock.withLock {
            val c = cache[sha256]
            val f = failedAt[key]?.let { now() - it < RETRY_MS } ?: false
            c to f
        }
        cached?.let { return it }
        // The disk is checked before the recent-failure flag, so a persisted copy is still
        // returned inside the retry window.
        fromDisk(url, sha256)?.let { return it }
        // Example: a failure recorded at t=0 returns null here at t=299_999, but at t=300_000 the
        // check now() - it < RETRY_MS is false and the fetch runs again.
        if (recentlyFailed) return null
        return fetchChecked(url, sha256, key)
    }

    /** Disk hit, re-verified, hydrated into memory; null if absent or tampered. */
    private suspend fun fromDisk(url: String, sha256: String): ByteArray? {
        val d = disk ?: return null
        // The disk read and the hash both run on Dispatchers.Default, off the caller's dispatcher.
        val bytes = withContext(Dispatchers.Default) {
            val b = d.get(sha256)
            val ok = b != null && photoBytesMatch(AgentPhoto(url, sha256), b, sha256Hex)
            b.takeIf { ok }.also { if (it == null) d.remove(sha256) }   // tampered/corrupt: evict
        }
        if (bytes != null) lock.withLock { cache[sha256] = bytes }
        return bytes
    }

    private suspend fun fetchChecked(
        url: String,
        sha256: String,
        ckey: String,
    ): ByteArray? {
        // Any exception thrown by the injected fetch becomes null and is then recorded as a
        // failure below.
        val body = runCatching { fetch(url) }.getOrNull()
        // A body whose hash differs from the claim is treated the same as no body.
        val bytes = body?.takeIf { photoBytesMatch(AgentPhoto(url, sha256), it, sha256Hex) }
        lock.withLock {
            if (bytes != null) {
                cache[sha256] = bytes
                failedAt.remove(ckey)
            } else {
                failedAt[ckey] = now()   // also catches a body that fails the sha bind
            }
        }
        if (bytes != null) {
            // Persisting happens after the lock is released, and only for bytes that passed the
            // hash check.
            disk?.let { d -> withContext(Dispatchers.Default) { d.put(sha256, bytes) } }
        }
        return bytes
    }

    companion object {
        /**
         * 5 × 60_000 = 300_000 ms.
         */
        const val RETRY_MS = 5 * 60_000L

        /** Content-addressed-style ids: base64url-ish, 22 chars. Rejects `..` / `/` / `#`. */
        private val ID = Regex("^[A-Za-z0-9_-]{22}$")

        /**
         * True iff [url] is exactly `<directoryUrl>/v1/photos/<id>`. Stricter
         * than a path-prefix check (so `/v1/photos/../../feed/self` can't
         * smuggle traversal, nor `/x/y` masquerade as a photo id) and bound to
         * the configured directory. A null [directoryUrl] allows nothing.
         */
        fun isOwnPhotoUrl(directoryUrl: String?, url: String): Boolean {
            val base = directoryUrl?.trimEnd('/')?.takeIf { it.isNotEmpty() } ?: return false
            val pathPrefix = "$base/v1/photos/"
            if (!url.startsWith(pathPrefix)) return false
            // The whole remainder must be the 22-char id, so a query string, a fragment or an
            // extra path segment fails.
            return ID.matches(url.removePrefix(pathPrefix))
        }

        private const val HTTP_OK = 200

        /**
         * Plain GET of the photo. Returns the body for a 200; null for any
         * other status or on network error.
         */
        private suspend fun fetchPhoto(url: String): ByteArray? {
            val res = runCatching { httpBytes("GET", url, emptyMap(), null) }.getOrNull()
            // Any non-200 status yields null, which fetchChecked then records in failedAt.
            return res?.takeIf { it.status == HTTP_OK }?.body
        }

        /**
         * Process-lifetime loader; also owns the disk persistence instance.
         * Disk wiring is fail-safe: any platform error just degrades to
         * memory-only.
         */
        val shared: AgentPhotoLoader = run {
            // If the platform disk call throws or returns null, disk stays null and the loader
            // runs memory-only.
            val disk = runCatching { agentPhotoDisk() }.getOrNull()
            AgentPhotoLoader(disk = disk?.let { PhotoDiskCache(it) })
        }
    }
}
