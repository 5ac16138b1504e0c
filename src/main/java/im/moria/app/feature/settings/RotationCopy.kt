/*
 * The explanation shown before a new recovery key is made, one entry per bullet.
 */
package im.moria.app.feature.settings

/** What making a new recovery key does, as NewRecoveryKeyScreen lists it. */
internal object RotationCopy {
    val bullets = listOf(
        "Your account stays the same: your name, chats and people don't change.",
        "The old 24 words stop working.",
        "Your other devices are signed out until the new words are entered there. Their chats are kept.",
    )
}
