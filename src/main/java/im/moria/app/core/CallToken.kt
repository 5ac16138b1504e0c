/*
 * The call server's answer to a token request, and the error it gives when it refuses one.
 */
package im.moria.app.core

/** Where the call room is and the token that lets us in. */
data class CallToken(val url: String, val token: String)

/** The call server refused (busy, rate limited...); the message is shown to the user. */
class CallServerException(message: String) : Exception(message)
