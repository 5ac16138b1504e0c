/*
 * Requests that come from outside the route tree (the menu bar, notifications, links handed over
 * by the platform, sign-out) and that App turns into navigation.
 */
package im.moria.app.nav

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

/** An item picked in the window's menu bar. */
sealed interface MenuAction {
    data object NewChat : MenuAction
    /** Index of the Home tab: Chats 0, Tasks 1, Agents 2, People 3. */
    data class SwitchTab(val index: Int) : MenuAction
    data object Settings : MenuAction
    data object About : MenuAction
}

object AppRequests {
    /** A conversation id whose notification was tapped; cleared once opened. */
    val openChat = MutableStateFlow<String?>(null)
    /** An invite link handed over by the platform; the join form takes it and clears it. */
    val inviteLink = MutableStateFlow<String?>(null)
    /** A device-link code handed over by the platform. */
    val deviceLink = MutableStateFlow<String?>(null)
    // Senders use tryEmit, which drops the value when no buffer slot is free; the buffer keeps a
    // few until the collector takes them.
    val menuAction = MutableSharedFlow<MenuAction>(extraBufferCapacity = 8)
    /** A route the whole stack is replaced with (sign-out and the like go to Onboarding). */
    val route = MutableSharedFlow<Route>(extraBufferCapacity = 8)
}
