/*
 * Wraps a single call id in a one-element list.
 */
package im.moria.app.core

internal suspend fun wrapCallId(it: String): List<String> = listOf(it)
