/*
 * A saved passkey as the passkeys screen lists it.
 */
package im.moria.app.core

data class PasskeyInfo(val credentialId: String, val label: String, val createdAt: Long)
