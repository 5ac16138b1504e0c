/*
 * Compose UI tests that drive the settings screens against a fake core and check the visible text,
 * the navigator's stack and the core's state after each action. The helpers build the harness:
 * demo() supplies a core with demo data loaded, open() puts Home and Settings under the target
 * route, and SettingsRoutes picks the screen for nav.current inside Providers. Tests that change
 * the process-wide Appearance or Feedback.usage put the old value back in finally, so later tests
 * start from the same state. Results of core calls show up only after a click, so tests wait with
 * waitForText or waitUntil (5 s) instead of asserting at once.
 */
package im.moria.app.feature.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.runComposeUiTest
import im.moria.app.App
import im.moria.app.LocalCore
import im.moria.app.collectRoutes
import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.MoriaCore
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.nav.MenuAction
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.Appearance
import im.moria.app.theme.MoriaTheme
import im.moria.app.theme.ThemeMode
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/**
 * runBlocking finishes loadDemo before any composition reads the state. Each call builds a new
 * fake, so tests never share core state.
 */
internal fun demo() = FakeMoriaCore().also { runBlocking { it.loadDemo() } }

/** The settings routes under the app's theme and providers; route requests reach [nav] as in App. */
@Composable
internal fun SettingsRoutes(core: MoriaCore, nav: Navigator) {
    Providers(core, nav) {
        // Keyed on Unit, so collection starts once and is not restarted when the screen
        // recomposes.
        LaunchedEffect(Unit) { collectRoutes(nav) }
        when (val r = nav.current) {
            Route.Settings -> SettingsScreen()
            is Route.Computer -> ComputerScreen(r.id)
            Route.About -> AboutScreen()
            is Route.AddDevice -> AddDeviceScreen(r.code)
            Route.Passkeys -> PasskeysScreen()
            Route.NewRecoveryKey -> NewRecoveryKeyScreen()
            Route.EditProfile -> EditProfileScreen()
            is Route.ReportProblem -> ReportProblemScreen(r.afterCrash)
            Route.BetaRequest -> BetaRequestScreen()
            Route.JoinProject -> JoinProjectScreen()
            else -> Text("$r")
        }
    }
}

/** [content] under the app's theme, core and navigator. */
@Composable
internal fun Providers(core: MoriaCore, nav: Navigator, content: @Composable () -> Unit) = MoriaTheme(dark = false) {
    // dark = false is passed explicitly, so every test renders the light palette whatever
    // ThemeMode is chosen.
    CompositionLocalProvider(LocalCore provides core, LocalNav provides nav, content = content)
}

/** Shows [route] over Settings (Home below it), as the app does, and returns the navigator. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.open(core: MoriaCore, route: Route = Route.Settings): Navigator {
    // The stack is [Home, Settings] or [Home, Settings, route]; the check keeps Settings from
    // being pushed twice. Tests that pop, such as forgetting a computer, expect to land back on
    // exactly [Home, Settings].
    val nav = Navigator(Route.Home).apply { push(Route.Settings); if (route != Route.Settings) push(route) }
    // A ComposeUiTest accepts setContent only once, so later route changes go through the returned
    // navigator (see replaceAll at 259) rather than a second open.
    setContent { SettingsRoutes(core, nav) }
    return nav
}

/**
 * Polls the semantics tree until some node's text equals [text], and fails with a timeout after
 * [timeout] ms.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.waitForText(text: String, timeout: Long = 5_000) =
    waitUntil(timeoutMillis = timeout) { onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

/**
 * hasSetTextAction keeps the match on the editable node, so performTextReplacement hits the input
 * and not another node that shows the same words; onNode fails if more than one field matches.
 */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.field(label: String): SemanticsNodeInteraction = onNode(hasSetTextAction() and hasText(label))

/** The last node with [text]: a dialog's button over the row that opened it. */
@OptIn(ExperimentalTestApi::class)
internal fun ComposeUiTest.last(text: String) = onAllNodesWithText(text).run { get(fetchSemanticsNodes().size - 1) }

@OptIn(ExperimentalTestApi::class)
class SettingsScreensTest {
    @Test fun menuOpensSettingsAndASignedOutWorkspaceShowsSignIn() = runComposeUiTest {
        val fake = demo()
        // The flow starts from the fake's current state, so the demo data stays and only the
        // fields the test copies in change.
        val signedOut = MutableStateFlow(fake.state.value)
        // Delegation sends every call to the fake except state, which the test can now change
        // without the fake's help.
        val core = object : MoriaCore by fake { override val state = signedOut }
        setContent { App(core) }
        // Lets App finish composing before the menu action is emitted.
        waitForIdle()
        AppRequests.menuAction.tryEmit(MenuAction.Settings)
        waitForText("Share anonymous usage counts")
        // Only signedOut changes; the Settings screen already on display must react to it.
        signedOut.value = signedOut.value.copy(signedOut = true)
        waitForText("This device was signed out")
    }

    @Test fun themeRowChoosesTheAppearanceMode() = runComposeUiTest {
        open(demo())
        try {
            onNodeWithText("Dark").performClick()
            waitForIdle()
            assertEquals(ThemeMode.Dark, Appearance.mode)
        } finally {
            // Appearance is shared by all tests, so System is restored even when the assertion
            // fails.
            Appearance.chooseMode(ThemeMode.System)
        }
    }

    @Test fun usageCountsSwitchFollowsTheSetting() = runComposeUiTest {
        // Recording the old value lets the test check for a flip rather than a fixed value, and
        // lets finally put it back.
        val was = im.moria.app.Feedback.usage.enabled
        open(demo())
        try {
            onNodeWithText("Share anonymous usage counts").performScrollTo()
            // onNode requires exactly one toggleable node, so a second switch on this screen would
            // break the test.
            onNode(isToggleable()).performClick()
            waitForIdle()
            assertEquals(!was, im.moria.app.Feedback.usage.enabled)
        } finally {
            im.moria.app.Feedback.usage.enabled = was
        }
    }

    @Test fun logOutForgetsTheDeviceAndOpensOnboarding() = runComposeUiTest {
        val core = demo()
        val nav = open(core)
        onNodeWithText("Log out").performScrollTo().performClick()
        // The row's click only asks for confirmation; nothing is logged out until the dialog's
        // button is clicked.
        last("Log out").performClick()
        waitUntil(timeoutMillis = 5_000) { nav.current == Route.Onboarding }
        assertNull(core.state.value.me)
        // The whole back stack is replaced, so back cannot return to Settings after logging out.
        assertEquals(listOf<Route>(Route.Onboarding), nav.stack)
    }

    @Test fun deleteAccountOpensOnboarding() = runComposeUiTest {
        val core = demo()
        val nav = open(core)
        onNodeWithText("Delete account").performScrollTo().performClick()
        onNodeWithText("Delete everything").performClick()
        waitUntil(timeoutMillis = 5_000) { nav.current == Route.Onboarding }
        assertNull(core.state.value.me)
    }

    @Test fun aFailedDeleteOrLogOutStaysOnSettingsAndSaysWhy() = runComposeUiTest {
        val fake = demo()
        // Both calls throw IllegalStateException via error(); the screen is expected to show its
        // own prefix, a full stop and then the exception's message.
        val refusing = object : MoriaCore by fake {
            override suspend fun deleteAccount() = error("the account lives in the host")
            override suspend fun logout() = error("the account lives in the host")
        }
        val nav = open(refusing)
        onNodeWithText("Delete account").performScrollTo().performClick()
        onNodeWithText("Delete everything").performClick()
        waitForText("Couldn't delete the account. the account lives in the host")
        onNodeWithText("Log out").performScrollTo().performClick()
        last("Log out").performClick()
        waitForText("Couldn't log out. the account lives in the host")
        // Neither failure navigates, so the route is still Settings after both attempts.
        assertEquals(Route.Settings, nav.current)
    }

    @Test fun recoveryKeyIsShownAndCanBeReplaced() = runComposeUiTest {
        val core = demo()
        // The old words are read before any UI action, so the later comparison really shows a
        // replacement.
        val old = core.recoveryWords()
        val nav = open(core)
        onNodeWithText("Recovery key").performScrollTo().performClick()
        onNodeWithText(numbered(old)).assertExists()
        onNodeWithText("Make a new one").performClick()
        assertEquals(Route.NewRecoveryKey, nav.current)
        last("Make a new recovery key").performClick()
        waitForText("Your new recovery key")
        val new = core.recoveryWords()
        assertNotEquals(old, new)
        onNodeWithText(numbered(new)).assertExists()
    }

    @Test fun computerShowsItsAgentsAndTakesCommands() = runComposeUiTest {
        val core = demo()
        val host = core.state.value.hosts.first()
        val nav = open(core)
        onNodeWithText(host.name).performScrollTo().performClick()
        waitForText("moria 0.4.0 · runs as a service")
        onNodeWithText("@qwen", substring = true).assertExists()
        onNodeWithText("Restart moria").performScrollTo().performClick()
        waitForText("Restarting. It's back in a few seconds.")
        onNodeWithText("Forget on this phone").performScrollTo().performClick()
        waitForIdle()
        // Forgetting the computer pops its screen, so the stack returns to the two routes open()
        // set up.
        assertEquals(listOf(Route.Home, Route.Settings), nav.stack)
    }

    @Test fun passkeysAreAddedAndRemoved() = runComposeUiTest {
        val core = demo()
        // Opened directly on Passkeys; the flow is empty list, add, open the new entry, remove,
        // empty again. The last assertion checks the core as well as the screen.
        open(core, Route.Passkeys)
        waitForText("No passkeys yet.")
        onNodeWithText("Add a passkey").performClick()
        waitForText("This phone")
        onNodeWithText("This phone").performClick()
        onNodeWithText("Remove").performClick()
        waitForText("No passkeys yet.")
        assertTrue(runBlocking { core.passkeys() }.isEmpty())
    }

    @Test fun passkeySignInOpensHome() = runComposeUiTest {
        val nav = Navigator(Route.Onboarding)
        // No SettingsRoutes here, so no route collector runs; reaching Home shows that the button
        // moves the navigator itself. The core is a fresh fake with no demo data loaded.
        setContent { Providers(FakeMoriaCore(), nav) { PasskeySignInButton() } }
        onNodeWithText("Sign in with a passkey").performClick()
        waitUntil(timeoutMillis = 5_000) { nav.current == Route.Home }
    }

    @Test fun savePasskeyStepSavesThenGoesOn() = runComposeUiTest {
        val core = demo()
        var done = false
        // The step reports completion only through the callback, which the test turns into the
        // done flag.
        setContent { Providers(core, Navigator(Route.Onboarding)) { SavePasskeyStep { done = true } } }
        onNodeWithText("Save a passkey").performClick()
        waitUntil(timeoutMillis = 5_000) { done }
        assertEquals(1, runBlocking { core.passkeys() }.size)
    }

    @Test fun addDeviceApprovesAPastedLink() = runComposeUiTest {
        val core = demo()
        val offer = runBlocking { core.offerDeviceLink("Pixel") }
        open(core)
        onNodeWithText("Add a device").performScrollTo().performClick()
        // A link that is not the offer's URL must fail first; Try again then brings the form back
        // for the real link.
        field("Link from the new device").performTextReplacement("https://demo.example/nothing")
        onNodeWithText("Continue").performClick()
        waitForText("That link doesn't work. Make a new code on the new device and try again.")
        onNodeWithText("Try again").performClick()
        field("Link from the new device").performTextReplacement(offer.url)
        onNodeWithText("Continue").performClick()
        waitForText("Check that Pixel 10 Pro shows the same code")
        offer.sas.forEach { onNodeWithText(it, substring = true).assertExists() }
        onNodeWithText("They match, add it").performClick()
        waitForText("Device added")
    }

    @Test fun joinProjectWithAnInviteLinkOpensHome() = runComposeUiTest {
        val nav = open(demo(), Route.JoinProject)
        field("Invite link").performTextReplacement("https://demo.example/join#abcdef")
        onNodeWithText("Join").performClick()
        waitUntil(timeoutMillis = 5_000) { nav.current == Route.Home }
        assertEquals(listOf<Route>(Route.Home), nav.stack)
    }

    @Test fun aboutListsTheLicences() = runComposeUiTest {
        open(demo(), Route.About)
        onNodeWithText("Version", substring = true).assertExists()
        onNodeWithText("Open-source licenses").performScrollTo().performClick()
        onNodeWithText("QRose (QR codes)").performScrollTo().assertExists()
    }

    @Test fun reportAndBetaSayWhenThereIsNoDirectory() = runComposeUiTest {
        val nav = open(demo(), Route.ReportProblem())
        // Send stays disabled while the description is empty and becomes enabled once text is
        // entered.
        onNodeWithText("Send").assertIsNotEnabled()
        field("What happened?").performTextReplacement("The list jumps")
        onNodeWithText("Send").assertIsEnabled().performClick()
        waitForText("Reports can't be sent from the demo.")
        // Same composition, new route: the demo has no directory, so the beta screen also explains
        // why it can't send.
        nav.replaceAll(Route.BetaRequest)
        waitForText("Not available in the demo.")
    }
}
