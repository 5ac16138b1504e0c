/*
 * What the user is looking at right now: the window writes whether it has focus, the app writes
 * which chat is on screen, and the notification collector reads looking.
 */
package im.moria.app.core

/** Whether the window has focus and which conversation is open. */
object Foreground {
    @Volatile var focused: Boolean = false

    @Volatile var conversationId: String? = null

    /** The open conversation while the window has focus, else null (nothing is being looked at). */
    val looking: String? get() = if (focused) conversationId else null
}
