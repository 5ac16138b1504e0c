/*
 * The platform's WebAuthn ceremonies, as Passkeys calls them. Each reports once through done:
 * (credential id, PRF output as hex, error), with a null credential id on failure and the error
 * "cancelled" when the user backed out.
 */
package im.moria.app.core

interface PasskeyBridge {
    /** Creates a discoverable passkey with the PRF extension evaluated on [prfSaltB64url]. */
    fun create(
        userIdB64: String,
        userName: String,
        displayName: String,
        prfSaltB64url: String,
        done: (credentialId: String?, prfHex: String?, error: String?) -> Unit,
    )

    /** Signs in with a passkey ([allowCredentialId] narrows it to one), evaluating the PRF on [prfSaltB64url]. */
    fun assertion(
        prfSaltB64url: String,
        allowCredentialId: String?,
        done: (credentialId: String?, prfHex: String?, error: String?) -> Unit,
    )
}
