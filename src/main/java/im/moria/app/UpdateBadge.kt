package im.moria.app

import im.moria.app.model.Conversation

/**
 * Sets the app badge to the given count, ignoring any failure.
 */
internal fun updateBadge(badge: Int) { runCatching { setAppBadge(badge) } }

/**
 * The unread count across conversations whose notifications are not off. Conversations with 3 and
 * 2 unread, the second set to "off", give a badge of 3; any other setting value counts.
 */
internal fun unreadBadge(conversations: List<Conversation>): Int = conversations
    .filter { NotifySettings.get(it.id) != "off" }
    .sumOf { it.unread }
