/*
 * Builds the app root: it picks a start route, keeps a Navigator, and provides the core,
 * navigator, link opener and photo maps to every screen through composition locals. Outside
 * requests are turned into pushes on the same navigator, so each one ends up as a route on the
 * stack. These include route requests, menu actions, notification taps, invite links and
 * device links. Routed then draws the current route, while side components keep the badge, crash
 * prompt, call overlay and hourly usage ping running. Screens read workspace state through
 * rememberWorkspace, which needs LocalCore to be provided.
 */
package im.moria.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.unit.LayoutDirection

import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.Foreground
import im.moria.app.core.MoriaCore
import im.moria.app.feature.agents.AgentDetailScreen
import im.moria.app.feature.agents.EnrollmentReviewScreen
import im.moria.app.feature.chat.CallOverlay
import im.moria.app.feature.chat.ChatScreen
import im.moria.app.feature.chat.ChatMembersScreen
import im.moria.app.feature.chat.GroupInstructionsScreen
import im.moria.app.feature.chat.NewChatScreen
import im.moria.app.feature.connect.ConnectAgentScreen
import im.moria.app.feature.home.HomeScreen
import im.moria.app.feature.onboarding.OnboardingScreen
import im.moria.app.feature.people.InviteScreen
import im.moria.app.feature.people.PersonScreen
import im.moria.app.feature.settings.AboutScreen
import im.moria.app.feature.settings.AddDeviceScreen
import im.moria.app.feature.settings.BetaRequestScreen
import im.moria.app.feature.settings.ComputerScreen
import im.moria.app.feature.settings.EditProfileScreen
import im.moria.app.feature.settings.JoinProjectScreen
import im.moria.app.feature.settings.NewRecoveryKeyScreen
import im.moria.app.feature.settings.PasskeysScreen
import im.moria.app.feature.settings.ReportProblemScreen
import im.moria.app.feature.settings.SettingsScreen
import im.moria.app.feature.settings.SignedOutScreen
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.AppRequests
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.MoriaTheme
import im.moria.app.ui.LocalAgentPhotos
import im.moria.app.ui.LocalPersonPhotos
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.WindowClass
import im.moria.app.ui.rememberAgentPhotos

import kotlinx.coroutines.delay

/** The core, provided at the app root. */
val LocalCore = staticCompositionLocalOf<MoriaCore> {
    // Any read of LocalCore outside App's provider ends here, so it fails at once rather than
    // falling back to a default core.
    error("MoriaCore not provided")
}

/** The root. Wires theme, navigation state and the core. */
@Composable
fun App(core: MoriaCore = remember { FakeMoriaCore() }, direction: LayoutDirection = LayoutDirection.Ltr) {
    // Direction is provided above the theme, so the theme and everything under it share one layout
    // direction.
    CompositionLocalProvider(LocalLayoutDirection provides direction) {
        AppContent(core)
    }
}

/**
 * Runs all navigation and platform request handling inside the theme, then provides the core and
 * navigator to the routed content.
 */
@Composable
private fun AppContent(core: MoriaCore) {
    MoriaTheme {
        // No project yet means Onboarding is the first view.
        val start = remember { if (core.state.value.project == null) Route.Onboarding else Route.Home }
        // One Navigator lives for the whole composition; every effect below and every screen
        // reached through LocalNav shares this instance.
        val nav = remember { Navigator(start) }

        // The system back affordance pops the route stack; off the root it
        // is disabled so the platform default applies there.
        PlatformBackHandler(enabled = nav.canPop) { nav.pop() }
        // Keyed on Unit, so this starts once; route requests reach nav one at a time, in the order
        // they arrive, for as long as AppContent stays composed.
        LaunchedEffect(Unit) { collectRoutes(nav) }
        // Desktop menu-bar actions.
        MenuActionHandler(nav)

        // A notification tap asks to open a conversation.
        val tapped = AppRequests.openChat.collectAsState()
        // Keyed on the tapped id; openChat clears the request once it has opened the chat, and
        // null does nothing.
        LaunchedEffect(tapped.value) { openChat(core, nav, tapped) }
        // An invite link handed over by the platform.
        val invite = AppRequests.inviteLink.collectAsState()
        // The link stays set: the join screen reads it from the same request.
        LaunchedEffect(invite.value) { promptJoinProject(core, nav, invite) }
        // A device-link code handed over by the platform.
        val deviceCode = AppRequests.deviceLink.collectAsState()
        // The code is carried into the AddDevice route.
        LaunchedEffect(deviceCode.value) { openAddDevice(core, nav, deviceCode) }

        // Unread count across conversations whose notifications are not off.
        val ws = core.state.collectAsState()
        val badge = unreadBadge(ws.value.conversations)
        // The platform badge is updated only when the sum changes, not on every recomposition.
        LaunchedEffect(badge) { updateBadge(badge) }
        // Person photos keyed by id, for avatars app-wide.
        val photos = remember(ws.value.people, ws.value.me) {
            (ws.value.people + listOfNotNull(ws.value.me))
                .mapNotNull { p -> p.profile?.photo?.let { p.id to it } }
                .toMap()
        }
        val agentPhotos = rememberAgentPhotos(ws.value.agents, core.directoryUrl)
        CompositionLocalProvider(
            LocalCore provides core,
            LocalNav provides nav,
            LocalUriHandler provides rememberLinkOpener(),
            LocalPersonPhotos provides photos,
            LocalAgentPhotos provides agentPhotos,
        ) {
            Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                // A signed-out workspace replaces all routed content, whatever the stack holds.
                if (ws.value.signedOut) {
                    SignedOutScreen()
                } else Routed(nav)
            }
            // These are placed after the Surface, so they draw over the routed screens.
            CrashPrompt(core)
            // The call layer's window surface.
            CallOverlay()
        }
        // Sits outside the providers because it is given the core directly.
        UsagePing(core)
    }
}

/** Picks the window class from the available width and shows the current
 *  route: beside Home in two panes on expanded windows, otherwise
 *  crossfaded on route changes. */
@Composable
private fun Routed(nav: Navigator) {
    // maxWidth is measured again on every resize, so the window class and the two-pane choice
    // follow the window width.
    BoxWithConstraints {
        val wc = WindowClass.of(maxWidth)
        CompositionLocalProvider(LocalWindowClass provides wc) {
            val route = nav.current
            // Tells the core which conversation is on screen.
            SideEffect {
                // Runs after each composition that commits; any route other than Chat or Thread
                // sets null.
                Foreground.conversationId = (route as? Route.Chat)?.id ?: (route as? Route.Thread)?.id
            }
            // On an Expanded window, a stack of [Home, Chat(a)] shows Home with the chat beside
            // it; a stack rooted at Onboarding never gets two panes.
            val twoPane = wc == WindowClass.Expanded && route.isDetail && nav.stack.first() == Route.Home
            if (twoPane) {
                HomeScreen { Screen(route) }
            } else {
                // The route value is the content key, so each route change fades the old screen
                // out over 100 ms and the new one in over 160 ms.
                AnimatedContent(
                    route,
                    transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(100)) },
                    label = "route",
                ) { Screen(it) }
            }
        }
    }
}

/** Pings the directory's usage endpoint when due, re-checking hourly;
 *  nothing is sent without a directory. */
@Composable
private fun UsagePing(core: MoriaCore) {
    // Keyed on core, so a new core restarts the loop; it ends when UsagePing leaves composition.
    LaunchedEffect(core) {
        val directory = core.directoryUrl ?: return@LaunchedEffect
        while (true) {
            // A failed ping is swallowed, so one error does not stop the hourly checks.
            runCatching {
                Feedback.usage.pingIfDue(directory, usagePlatform, usageVersion, nowMillis())
            }
            delay(3_600_000L)
        }
    }
}

/** Offers a problem report after a recorded crash. Shown only with an
 *  attached directory; confirming opens the report screen. */
@Composable
private fun CrashPrompt(core: MoriaCore) {
    // Computed once at first composition; every way of closing the dialog calls dismissPrompt
    // before hiding it.
    var show by remember { mutableStateOf(core.directoryUrl != null && Feedback.crashes.shouldPrompt(nowMillis())) }
    if (!show) return
    val nav = LocalNav.current
    AlertDialog(
        onDismissRequest = { Feedback.crashes.dismissPrompt(); show = false },
        text = { Text("Moria closed unexpectedly last time. Send a report so we can fix it?") },
        confirmButton = {
            TextButton(onClick = {
                Feedback.crashes.dismissPrompt(); show = false; nav.push(Route.ReportProblem(afterCrash = true))
            }) { Text("Send report\u2026") }
        },
        dismissButton = {
            TextButton(onClick = { Feedback.crashes.dismissPrompt(); show = false }) { Text("Not now") }
        },
    )
}

@Composable
private fun Screen(route: Route) {
    // Maps each route to its screen and passes along the route's arguments; a Thread reuses
    // ChatScreen with its root.
    when (route) {
        Route.Onboarding -> OnboardingScreen()
        Route.Home -> HomeScreen()
        is Route.Chat -> ChatScreen(route.id)
        is Route.Thread -> ChatScreen(route.id, route.root)
        is Route.ChatMembers -> ChatMembersScreen(route.id)
        is Route.GroupInstructions -> GroupInstructionsScreen(route.id)
        is Route.AgentDetail -> AgentDetailScreen(route.id)
        is Route.Person -> PersonScreen(route.id)
        Route.ConnectAgent -> ConnectAgentScreen()
        is Route.ReviewEnrollment -> EnrollmentReviewScreen(route.id)
        is Route.Invite -> InviteScreen(route.conversationId)
        Route.NewChat -> NewChatScreen()
        Route.Settings -> SettingsScreen()
        is Route.Computer -> ComputerScreen(route.id)
        Route.JoinProject -> JoinProjectScreen()
        Route.About -> AboutScreen()
        is Route.AddDevice -> AddDeviceScreen(route.code)
        Route.Passkeys -> PasskeysScreen()
        Route.NewRecoveryKey -> NewRecoveryKeyScreen()
        Route.EditProfile -> EditProfileScreen()
        is Route.ReportProblem -> ReportProblemScreen(route.afterCrash)
        Route.BetaRequest -> BetaRequestScreen()
    }
}

@Composable
private fun MenuActionHandler(nav: Navigator) {
    // Every menu action is performed on the shared navigator for as long as this stays composed.
    LaunchedEffect(Unit) {
        AppRequests.menuAction.collect(MenuActionCollector(nav))
    }
}

/** The reactive workspace, collected from the core's state. */
@Composable
fun rememberWorkspace(): State<WorkspaceState> {
    // Only works under App's provider; anywhere else the lookup throws.
    val core = LocalCore.current
    return core.state.collectAsState()
}
