/*
 * Thrown by a core when rotating the recovery key fails; the message is shown to the user.
 */
package im.moria.app.core

class RotationFailed(message: String, cause: Throwable) : Exception(message, cause)
