/*
 * Plain HTTP for the app's own requests (reports, beta requests, usage counts, photos), on the
 * JDK's client. A transport failure throws; any status comes back as it is.
 */
package im.moria.app.core.net

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** A response with a text body. */
class HttpResponse(val status: Int, val body: String)

/** A response with a binary body. */
class HttpBytesResponse(val status: Int, val body: ByteArray)

private val client: HttpClient by lazy {
    HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build()
}

private fun request(method: String, url: String, headers: Map<String, String>, body: HttpRequest.BodyPublisher?): HttpRequest {
    val b = HttpRequest.newBuilder(URI(url)).timeout(Duration.ofSeconds(30))
    headers.forEach { (k, v) -> b.header(k, v) }
    return b.method(method, body ?: HttpRequest.BodyPublishers.noBody()).build()
}

/** Sends a request with an optional text body and returns the status and the text. */
suspend fun httpRequest(method: String, url: String, headers: Map<String, String>, body: String?): HttpResponse =
    withContext(Dispatchers.IO) {
        val res = client.send(
            request(method, url, headers, body?.let { HttpRequest.BodyPublishers.ofString(it) }),
            java.net.http.HttpResponse.BodyHandlers.ofString(),
        )
        HttpResponse(res.statusCode(), res.body())
    }

/** Sends a request with an optional binary body and returns the status and the bytes. */
suspend fun httpBytes(method: String, url: String, headers: Map<String, String>, body: ByteArray?): HttpBytesResponse =
    withContext(Dispatchers.IO) {
        val res = client.send(
            request(method, url, headers, body?.let { HttpRequest.BodyPublishers.ofByteArray(it) }),
            java.net.http.HttpResponse.BodyHandlers.ofByteArray(),
        )
        HttpBytesResponse(res.statusCode(), res.body())
    }

/** Wall-clock time in epoch milliseconds. */
fun currentTimeMillis(): Long = System.currentTimeMillis()
