/*
 * Passes message and signature to the transport's recoverSigner and returns its answer.
 */
package im.moria.app.core.net

suspend fun NetworkMoriaCore.recoverVerifiedPhotoSigner(message: String, signature: String): String =
    transport.recoverSigner(message, signature)
