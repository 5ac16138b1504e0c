/*
 * Implements MoriaCore over the host's HTTP API, sending requests through call and post and
 * reading replies with json. Device linking is split into preview, approve and await: preview and
 * approve turn errors into null or false, while await polls the status endpoint and calls sync
 * once linking is done. sendFile uploads the whole file in one request, then calls sync.
 */
package im.moria.app.core.host

import im.moria.app.core.LinkOffer
import im.moria.app.core.LinkPreview
import im.moria.app.core.MoriaCore
import im.moria.app.core.OutgoingFile
import im.moria.app.model.FileKind
import kotlinx.serialization.json.JsonObject

class HostMoriaCore : MoriaCore {

    // Polls the link status every 2 s until the offer has been expired for 5 s.
    override suspend fun awaitDeviceLink(offer: LinkOffer, name: String): Boolean {
        while (System.currentTimeMillis() < offer.expiresAt + 5_000) {
            // A failed request or a reply that isn't an object becomes null, so no branch matches
            // and polling simply continues.
            val s = runCatching { json.parseToJsonElement(call("GET", "/v1/link/status")) as? JsonObject }.getOrNull()
            // Any other state also falls through to the delay and another poll.
            when ((s?.get("state") as? kotlinx.serialization.json.JsonPrimitive)?.content) {
                "done" -> { sync(); return true }
                "expired" -> return false
                "failed" -> throw IllegalStateException(
                    (s?.get("message") as? kotlinx.serialization.json.JsonPrimitive)?.content
                        ?: "That didn't work. Make a new code and try again."
                )
            }
            kotlinx.coroutines.delay(2000)
        }
        return false
    }

    // Asks the host which device the link belongs to and which SAS words it shows.
    // Returns null when the reply can't be read.
    override suspend fun previewDeviceLink(url: String): LinkPreview? = runCatching {
        // A missing field or wrong type throws inside runCatching, so the preview comes back null.
        val o = json.parseToJsonElement(post("/v1/link/preview", "url" to url)) as JsonObject
        LinkPreview(
            device = (o["device"] as kotlinx.serialization.json.JsonPrimitive).content,
            sas = (o["sas"] as kotlinx.serialization.json.JsonArray).map { (it as kotlinx.serialization.json.JsonPrimitive).content },
        )
    }.getOrNull()

    /**
     * The reply body is ignored; any exception from post yields false.
     */
    override suspend fun approveDeviceLink(url: String): Boolean =
        runCatching { post("/v1/link/approve", "url" to url); true }.getOrDefault(false)

    override suspend fun sendFile(conversationId: String, file: OutgoingFile) {
        val kind = when (file.kind) {
            FileKind.Photo -> "photo"; FileKind.Video -> "video"
            FileKind.Voice -> "voice"; FileKind.File -> "file"
        }
        // The raw bytes travel base64-encoded inside the JSON body.
        post("/v1/conversations/$conversationId/files",
            "data" to java.util.Base64.getEncoder().encodeToString(file.bytes),
            "name" to file.name, "mime" to file.mime, "kind" to kind,
            "durationMs" to file.durationMs, "transcript" to file.transcript,
            "caption" to file.caption, "width" to file.width, "height" to file.height,
            "inReplyTo" to file.inReplyTo, "thread" to file.thread)
        // If post throws, sync is skipped and the exception reaches the caller.
        sync()
    }

}
