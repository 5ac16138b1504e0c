package im.moria.app

/**
 * Sets the app badge to the given count, ignoring any failure.
 */
internal fun updateBadge(badge: Int) { runCatching { setAppBadge(badge) } }
