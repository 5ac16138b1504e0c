/*
 * Turns failures into short text for the user.
 */
package im.moria.app.core

private const val GENERIC = "Something went wrong. Please try again."

/** A failure message as shown to the user: trimmed, and never blank. */
fun plainError(message: String): String = message.trim().ifEmpty { GENERIC }

/** The failure's own message, or a generic text when it has none. */
fun plainError(t: Throwable): String = plainError(t.message.orEmpty())

@JvmName("plainErrorOf")
fun Throwable.plainError(): String = plainError(this)
