/*
 * Talks to the directory service over HTTP: it marks joins as done, uploads signed blobs and
 * photos, and downloads blobs. Both upload methods build a preimage from the method, the path, a
 * timestamp and the SHA-256 of the content hash string. The transport signs that preimage, and the
 * address, timestamp and signature go out as headers. The JSON reply is then read for the URL.
 */
package im.moria.app.core.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

class DirectoryApi(
    private val baseUrl: String,
    /** Supplies the signing address and the request signatures. */
    private val transport: NetTransport,
) {
    class Uploaded(val url: String, val size: Long)

    /** Marks a join as done with a signed request; true on a 2xx reply. */
    suspend fun finishJoin(id: String): Boolean =
        call("POST", "/v1/joins/$id/done", signed = true).first in 200..299

    /**
     * Signed upload of a ciphertext blob as `application/octet-stream`.
     * Returns the blob URL and size (the local size when the reply has none),
     * or null.
     */
    suspend fun uploadBlob(cipher: ByteArray, shaHex: String): Uploaded? {
        val ts = currentTimeMillis()
        // The same ts value goes into the x-moria-timestamp header, so the signed text and the
        // headers agree.
        val preimage = "moria api v1\nPOST /v1/blobs\n$ts\n" + sha256Hex(shaHex)
        val headers = mapOf(
            "content-type" to "application/octet-stream",
            "x-moria-content-sha256" to shaHex,
            "x-moria-address" to transport.address(),
            "x-moria-timestamp" to ts.toString(),
            "x-moria-signature" to await { transport.signPersonal(preimage, it) },
        )
        val res = httpBytes("POST", "${baseUrl.trimEnd('/')}/v1/blobs", headers, cipher)
        // Only 201 counts as success; any other status, including 200, gives null.
        if (res.status != 201) return null
        val body = runCatching {
            Json.parseToJsonElement(res.body.decodeToString()) as JsonObject
        }.getOrElse { return null }
        // A missing or non-numeric size in the reply falls back to the length of cipher.
        return Uploaded(
            body["url"]!!.jsonPrimitive.content,
            body["size"]?.jsonPrimitive?.content?.toLongOrNull() ?: cipher.size.toLong(),
        )
    }

    /** Downloads a blob; the URL must lie under this directory's `/v1/blobs/`.
     *  Returns the bytes, or null. */
    suspend fun downloadBlob(url: String): ByteArray? {
        // Trimming the trailing slash makes bases "B/" and "B" both give the prefix "B/v1/blobs/".
        // Any other URL returns null without a request.
        if (!url.startsWith("${baseUrl.trimEnd('/')}/v1/blobs/")) return null
        // A thrown error becomes null, and so does any status other than 200.
        val res = runCatching { httpBytes("GET", url, emptyMap(), null) }.getOrNull() ?: return null
        return if (res.status == 200) res.body else null
    }

    /**
     * Signed upload of a JPEG photo. Returns the hosted URL and the hash of
     * the uploaded bytes, or null.
     */
    suspend fun uploadPhoto(jpeg: ByteArray): Pair<String, String>? {
        // This one hash goes into the header and the preimage, and is returned with the URL.
        val sha = FileBoxHash(jpeg)
        val ts = currentTimeMillis()
        val preimage = ("moria api v1\nPOST /v1/photos\n" + ts + "\n" + sha256Hex(sha))
        val headers = mapOf(
            "content-type" to "image/jpeg",
            "x-moria-content-sha256" to sha,
            "x-moria-address" to transport.address(),
            "x-moria-timestamp" to ts.toString(),
            "x-moria-signature" to await { transport.signPersonal(preimage, it) },
        )
        val res = runCatching {
            httpBytes("POST", "${baseUrl.trimEnd('/')}/v1/photos", headers, jpeg)
        }.getOrNull() ?: return null
        if (res.status != 201) return null
        // A body that is not a JSON object yields null.
        val json = runCatching {
            Json.parseToJsonElement(res.body.decodeToString()) as JsonObject
        }.getOrNull() ?: return null
        val url = json["url"]!!.jsonPrimitive.content
        return url to sha
    }

}
