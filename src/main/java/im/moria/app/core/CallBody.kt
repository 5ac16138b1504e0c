/*
 * Builds call-signalling bodies and the random ids and keys they carry, and turns camera problem
 * codes into text.
 */
package im.moria.app.core

import im.moria.app.protocol.Body
import java.security.SecureRandom
import java.util.Base64
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** A call body `{"v":1,"kind","callId",…}`; fields whose value is null are left out. */
fun callBody(kind: String, callId: String, vararg fields: Pair<String, Any?>): Body = Body(
    buildJsonObject {
        put("v", 1)
        put("kind", kind)
        put("callId", callId)
        for ((k, v) in fields) {
            when (v) {
                null -> {}
                is Number -> put(k, v)
                is Boolean -> put(k, v)
                else -> put(k, v.toString())
            }
        }
    },
)

private val random = SecureRandom()

private fun randomB64url(bytes: Int): String =
    Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(bytes).also { random.nextBytes(it) })

/** 16 random bytes as 22 base64url characters. */
fun newCallId(): String = randomB64url(16)

/** 32 random bytes as 43 base64url characters: the call's media key. */
fun newCallKey(): String = randomB64url(32)

/** The text shown for a camera problem code from [CallMedia]. */
fun cameraErrorText(code: String): String = when (code) {
    "denied" -> "Moria isn't allowed to use the camera. Allow it in your system settings."
    "busy" -> "The camera is in use by another app."
    "none" -> "No camera was found."
    else -> "The camera couldn't be started."
}
