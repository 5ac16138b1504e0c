/*
 * Unit tests for Navigator's back stack: push, pop, replaceTop and replaceAll, plus open, which in
 * two-pane mode swaps the detail on top instead of stacking it. Each check compares the whole
 * stack list.
 */
package im.moria.app.nav

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class NavigatorTest {
    @Test
    fun pushPopAndReplace() {
        val nav = Navigator(Route.Home)
        nav.push(Route.NewChat)
        // replaceTop swaps NewChat for the chat, so back skips the new-chat screen.
        nav.replaceTop(Route.Chat("c1"))
        assertEquals(listOf(Route.Home, Route.Chat("c1")), nav.stack)
        nav.pop()
        nav.pop() // the root stays
        assertEquals(listOf<Route>(Route.Home), nav.stack)
        assertFalse(nav.canPop)
        nav.push(Route.Settings)
        nav.replaceAll(Route.Onboarding)
        assertEquals(listOf<Route>(Route.Onboarding), nav.stack)
    }

    @Test
    fun openSwapsDetailsInTwoPanesAndPushesOtherwise() {
        val nav = Navigator(Route.Home)
        nav.open(Route.Chat("c1"), twoPane = true)
        // In two panes the second detail replaces the first rather than going above it.
        nav.open(Route.Person("p1"), twoPane = true)
        assertEquals(listOf(Route.Home, Route.Person("p1")), nav.stack)
        // A route that is not a detail goes over the pane, so back returns to it.
        nav.open(Route.EditProfile, twoPane = true)
        assertEquals(Route.EditProfile, nav.current)
        nav.pop()
        // With twoPane false even a detail route is pushed.
        nav.open(Route.Chat("c2"), twoPane = false)
        assertEquals(listOf(Route.Home, Route.Person("p1"), Route.Chat("c2")), nav.stack)
    }
}
