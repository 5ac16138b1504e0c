/*
 * Asks the transport which signer produced this signature over the message.
 */
package im.moria.app.core.net

suspend fun NetworkMoriaCore.recoverTrustSigner(message: String, signature: String): String =
    transport.recoverSigner(message, signature)
