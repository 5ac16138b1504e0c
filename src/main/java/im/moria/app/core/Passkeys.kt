/*
 * Turns the platform's WebAuthn create and sign-in callbacks into suspend calls, and turns a
 * returned PRF output into the account lock key. Both ceremonies hand the fixed salt to the bridge
 * and go through call. call throws at once when bridge is unset; otherwise it suspends until the
 * bridge reports back. The Result's prfHex then feeds lockKey, which hashes it with a fixed label
 * through sha256HexOfBytes. bridge must be assigned before create or assertion is used.
 */
package im.moria.app.core

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * In-process portable-passkey engine. Owns the lock-key derivation from the PRF output, so the
 * raw PRF output is only turned into a key here.
 *
 * The WebAuthn steps are OS APIs, so each platform supplies them via a [PasskeyBridge] and
 * sets it to [bridge] at launch; everything above that seam is the shared code here.
 */
object Passkeys {
    /** The relying-party ID. */
    const val RP_ID = "moria.im"

    /**
     * The fixed PRF input ("the salt trick"), so one passkey yields the same PRF output on every
     * device and therefore the same lock key. It must NEVER change: a different salt derives a
     * different key and locks the user out of their account.
     */
    const val PRF_SALT_B64URL = "wYG6NTsnUpCaQRYXlgW49zLWec8yLGNJpYnIajaL1ZU"

    /**
     * The platform WebAuthn bridge. A platform sets this once at launch. Null only before that
     * wiring runs.
     */
    var bridge: PasskeyBridge? = null

    /** A passkey failure; [cancelled] is set when the user backed out of the sheet. */
    class Failure(message: String, val cancelled: Boolean = false) : Exception(message)

    /** A passkey ceremony result.  @property credentialId raw id  @property prfHex hex, or null on a synced passkey. */
    class Result(val credentialId: String, val prfHex: String?)

    /**
     * Derive the page lock key from a PRF hex output (from [Passkeys.create] /
     * [Passkeys.assertion]). A domain-separated SHA-256 of `prf_bytes || "moria account key"`.
     * Lowercase hex.
     */
    fun lockKey(prfHex: String): String {
        /**
         * Parses the hex two characters at a time into values 0..255, so "0aff" gives [10, 255]; a
         * non-hex pair throws NumberFormatException.
         */
        val prf = prfHex.chunked(2).map { it.toInt(16) }
        /**
         * The label's UTF-8 bytes are masked to 0..255 to match sha256HexOfBytes' input range;
         * changing the label changes every derived key.
         */
        val input = prf + "moria account key".encodeToByteArray().map { it.toInt() and 0xff }
        return sha256HexOfBytes(input)
    }

    /** Create a discoverable PRF passkey. Throws [Failure] on error or cancel. */
    suspend fun create(userIdB64: String, userName: String, displayName: String): Result =
        call { b, done ->
            b.create(userIdB64, userName, displayName, PRF_SALT_B64URL, done)
        }

    /**
     * Sign in: one native passkey sheet. [allowCredentialId], when set, narrows the sheet to
     * that one credential; null leaves the ceremony discoverable. Returns the credential id +
     * PRF hex (null on a synced passkey).
     */
    suspend fun assertion(allowCredentialId: String? = null): Result =
        call { b, done ->
            b.assertion(PRF_SALT_B64URL, allowCredentialId, done)
        }

    /**
     * Bridge a one-shot platform callback (credential id, PRF hex, error) into a coroutine.
     * Throws [Failure] when no bridge is wired.
     */
    private suspend fun call(start: (PasskeyBridge, (String?, String?, String?) -> Unit) -> Unit): Result {
        // Checked before suspending, so a missing bridge fails immediately instead of leaving the
        // caller waiting for a callback that never comes.
        val b = bridge ?: throw Failure("Passkeys aren't available on this device.")
        // The callback only resumes while the continuation is still active, so a call arriving
        // after cancellation or a second call is ignored rather than resuming twice.
        return suspendCancellableCoroutine { c ->
            start(b) { credentialId, prfHex, error ->
                if (c.isActive) {
                    // Any credential id counts as success, even if an error string also arrives;
                    // prfHex passes through as given, possibly null.
                    if (credentialId != null) {
                        c.resume(Result(credentialId, prfHex))
                    } else {
                        // Only the exact error string "cancelled" sets cancelled; a null error
                        // gets the generic message with cancelled false.
                        c.resumeWithException(
                            Failure(
                                error ?: "The passkey ceremony returned no credential.",
                                cancelled = error == "cancelled",
                            ),
                        )
                    }
                }
            }
        }
    }
}
