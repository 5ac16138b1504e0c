/*
 * Compose UI tests that run App against a FakeMoriaCore, plus plain checks of the title and
 * unread-badge helpers. Each UI test finds screens by their visible text and waits up to five
 * seconds for steps the fake finishes asynchronously. The third test fills the core before
 * composing so App opens on the workspace. It then pushes requests into the AppRequests flows to
 * show that menu actions and routes emitted from outside the composition move the navigator.
 */
package im.moria.app

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilExactlyOneExists
import im.moria.app.core.FakeMoriaCore
import im.moria.app.model.Conversation
import im.moria.app.model.Project
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.AppRequests
import im.moria.app.nav.MenuAction
import im.moria.app.nav.Route
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class AppTest {
    @Test
    fun onboardingMakesAnAccountAProjectAndAnInviteThenLandsOnHome() = runComposeUiTest {
        // A fresh core has no account, so App starts on the onboarding screens.
        setContent { App(FakeMoriaCore()) }
        onNodeWithText("Create an account").performClick()
        onNodeWithText("Your name").performTextInput("Sam")
        onNodeWithText("Username").performTextInput("sam")
        onNodeWithText("Continue").performClick()
        // Submitting the account step is asynchronous, so the test waits for the next step's
        // button before clicking it.
        waitUntilExactlyOneExists(hasText("Skip for now"), 5_000)
        onNodeWithText("Skip for now").performClick()
        onNodeWithText("Project name").performTextInput("Atlas")
        onNodeWithText("Create project").performClick()
        waitUntilExactlyOneExists(hasText("Make an invite link"), 5_000)
        onNodeWithText("Make an invite link").performClick()
        waitUntilExactlyOneExists(hasText("Done"), 5_000)
        onNodeWithText("Done").performClick()
        // No emoji is picked during onboarding, yet the heading is expected to read with the
        // rocket emoji before the project name.
        waitUntilAtLeastOneExists(hasText("🚀 Atlas"), 5_000)
        onNodeWithText("General").assertExists()
    }

    @Test
    fun theDemoFillsEachTab() = runComposeUiTest {
        setContent { App(FakeMoriaCore()) }
        onNodeWithText("Try the demo").performClick()
        waitUntilAtLeastOneExists(hasText("Dev chat"), 5_000)
        onNodeWithText("Tasks").performClick()
        waitUntilAtLeastOneExists(hasText("Push branch agent/fix-empty-project"), 5_000)
        onNodeWithText("Agents").performClick()
        waitUntilAtLeastOneExists(hasText("Reviewer"), 5_000)
        onNodeWithText("People").performClick()
        waitUntilAtLeastOneExists(hasText("@sara · Member"), 5_000)
    }

    @Test
    fun menuActionsAndRouteRequestsReachTheNavigator() = runComposeUiTest {
        val core = FakeMoriaCore()
        // The account and demo are created before setContent, so the first frame already shows the
        // demo workspace rather than onboarding.
        runBlocking { core.createAccount("Sam", "sam"); core.loadDemo() }
        setContent { App(core) }
        waitUntilAtLeastOneExists(hasText("Dev chat"), 5_000)
        // Tab indices count from zero, so 2 asks for the third tab; its screen is recognised by
        // the text "Find an agent". The Boolean from tryEmit is not checked.
        AppRequests.menuAction.tryEmit(MenuAction.SwitchTab(2))
        waitUntilAtLeastOneExists(hasText("Find an agent"), 5_000)
        // Emitting a route from outside the UI should send App back to onboarding, which shows
        // "Your project".
        AppRequests.route.tryEmit(Route.Onboarding)
        waitUntilAtLeastOneExists(hasText("Your project"), 5_000)
    }

    @Test
    fun theTitleNamesTheProject() {
        assertEquals("Moria", workspaceTitleFor(null))
        // A project whose name is only a space gets the bare app title, the same as having no
        // workspace at all.
        assertEquals("Moria", workspaceTitleFor(WorkspaceState(project = Project("p", " ", "🚀"))))
        assertEquals("Moria — Atlas", workspaceTitleFor(WorkspaceState(project = Project("p", "Atlas", "🚀"))))
    }

    @Test
    fun theBadgeLeavesOutChatsSetToOff() {
        // NotifySettings is shared global state, so the test uses chat ids that no other test or
        // demo chat uses.
        NotifySettings.set("test-badge-a", "mentions")
        NotifySettings.set("test-badge-b", "off")
        val chats = listOf(
            Conversation("test-badge-a", "A", emptyList(), emptyList(), unread = 3),
            Conversation("test-badge-b", "B", emptyList(), emptyList(), unread = 2),
        )
        // The badge adds the 3 unread in the "mentions" chat and skips the 2 in the "off" chat,
        // giving 3 rather than 5.
        assertEquals(3, unreadBadge(chats))
    }
}
