/*
 * Sends recovery, re-sign-in, recovery-key rotation and enrollment requests to the host, then
 * calls sync() so base matches the host's new state. The Boolean operations wrap both the request
 * and sync() in runCatching. Any failure, including a sync failure after a successful request,
 * therefore returns false. Logout and account deletion always throw, because the host owns the
 * account.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import im.moria.app.core.RotationFailed
import im.moria.app.core.RotationResult
import im.moria.app.core.plainError
import im.moria.app.model.AiApp
import im.moria.app.model.EnrollDetails
import im.moria.app.model.EnrollmentToken
import im.moria.app.model.WorkspaceState
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// This file shows part 6 of 13 of the HostMoriaCore class. This part holds the
// recovery, sign-in and enrollment operations that talk to the moria host.
// Members used here and declared in other parts:
//   suspend fun call(method: String, path: String, body: String? = null): String
//   private suspend fun post(path: String, vararg fields: Pair<String, Any?>): String
//   private suspend fun sync()
//   private fun rotateRecoveryKeyList(o: JsonObject, k: String): List<String>
class HostMoriaCore(private val baseUrl: String) : MoriaCore {
    /** The last synced state. */
    private var base = WorkspaceState()

    override suspend fun loginWithRecovery(words: List<String>, name: String): Boolean = runCatching {
        // The words are joined with single spaces, so ["a", "b"] is sent as "a b".
        post("/v1/recover", "words" to words.joinToString(" "), "name" to name)
        sync()
        true
    }.getOrDefault(false)

    /**
     * Fixed at true: this core always offers rotation.
     */
    override val canRotateRecoveryKey: Boolean = true

    /**
     * Returns true only when the reply's "pending" field is a primitive whose content is "true". A
     * missing field, a non-object reply or a failed request all give false.
     */
    override suspend fun recoveryRotationPending(): Boolean = runCatching {
        ((json.parseToJsonElement(call("GET", "/v1/recovery/rotate")) as JsonObject)["pending"]
            as? JsonPrimitive)?.content == "true"
    }.getOrDefault(false)

    override suspend fun rotateRecoveryKey(): RotationResult {
        val body = try { call("POST", "/v1/recovery/rotate") }
            // Only a failed rotation request becomes RotationFailed; sync errors propagate as they are.
            catch (e: Exception) { throw RotationFailed(e.plainError(), e) }
        // When this runs, the rotation request has already succeeded. An exception here escapes
        // unwrapped and the new words are never returned.
        sync()
        val o = json.parseToJsonElement(body) as JsonObject
        // Both lists come from the reply received before the sync, read by the "words" and "notes"
        // keys.
        return RotationResult(rotateRecoveryKeyList(o, "words"), rotateRecoveryKeyList(o, "notes"))
    }

    override suspend fun signInAgain(words: List<String>): Boolean = runCatching {
        // Recover again under the current name, replacing the existing sign-in.
        post(
            "/v1/recover", "words" to words.joinToString(" "),
            "name" to (base.me?.name ?: ""), "replace" to true,
        )
        sync()
        true
    }.getOrDefault(false)

    // The account is managed by the moria host, not from this computer.
    override suspend fun logout(): Unit =
        error("this computer's account lives in the moria host; use `moria` to manage it")

    /**
     * Like logout, this throws IllegalStateException.
     */
    override suspend fun deleteAccount(): Unit =
        error("this computer's account lives in the moria host; use `moria` to manage it")

    override suspend fun createEnrollmentToken(app: AiApp, details: EnrollDetails): EnrollmentToken {
        val body = post(
            "/v1/enrollments",
            "app" to app.name, "name" to details.name,
            "model" to details.model, "bio" to details.bio,
        )
        // If decoding fails, the exception leaves the method before sync() runs.
        val r = json.decodeFromString<EnrollmentTokenDto>(body)
        sync()
        return EnrollmentToken(r.token, r.instruction, r.expiresInMinutes)
    }

}
