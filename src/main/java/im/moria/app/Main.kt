/*
 * Starts the desktop app: it picks a core from the MORIA_CORE variable, then builds a Compose
 * application with a tray, one window and a notification collector. A packaged run with no core
 * yet shows Bootstrapped in the window. Bootstrapped starts the local facade through HostBootstrap
 * and hands the core back through onReady, which sets running so the collector and title can use
 * it. The window writes its focus into Foreground.focused, and the collector passes
 * Foreground.looking to alertsFor.
 */
package im.moria.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.MenuBar
import androidx.compose.ui.window.Notification
import androidx.compose.ui.window.Tray
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberTrayState
import androidx.compose.ui.window.rememberWindowState

import im.moria.app.core.FakeMoriaCore
import im.moria.app.core.Foreground
import im.moria.app.core.MoriaCore
import im.moria.app.core.alertsFor
import im.moria.app.core.host.HostBootstrap
import im.moria.app.core.host.HostMoriaCore
import im.moria.app.model.WorkspaceState
import im.moria.app.nav.AppRequests
import im.moria.app.nav.MenuAction
import im.moria.stubs.callmedia.StubCallMedia
import kotlinx.coroutines.yield

fun main() {
    Feedback.installCrashCapture()

    // Any MORIA_CORE value other than "fake" or "host", including unset, falls to the packaging
    // check. With "host", error throws when no facade answers, so the application never opens.
    val core =
        when (System.getenv("MORIA_CORE")) {
            "fake" -> FakeMoriaCore(callMedia = StubCallMedia())
            "host" ->
                HostMoriaCore.connectOrNull() ?: error(
                    "moria: the local facade is not running (expected ${HostMoriaCore.infoFile}); " +
                        "start it with: moria run --local",
                )
            else -> if (HostBootstrap.isPackaged) {
                // A packaged run with no facade yet: bootstrap it after the window and tray are up.
                null
            } else {
                // Outside a packaged run, a facade that doesn't answer falls back to the
                // simulation with a note on stderr instead of failing.
                HostMoriaCore.connectOrNull() ?: FakeMoriaCore(callMedia = StubCallMedia()).also {
                    System.err.println(
                        "moria: no local facade at ${HostMoriaCore.infoFile}; " +
                            "using the simulation (start `moria run --local` for the real thing)",
                    )
                }
            }
        }

    application {
        // The live core: known up front for dev modes, set by the bootstrap for packaged runs.
        // The tray's notification collector starts once a core exists.
        var running: MoriaCore? by remember { mutableStateOf(core) }

        // Window visibility; the tray brings the window back.
        var visible by remember { mutableStateOf(true) }

        val tray = rememberTrayState()
        val trayIcon = rememberVectorPainter(Icons.Outlined.ChatBubbleOutline)
        Tray(
            icon = trayIcon,
            state = tray,
            tooltip = "Moria",
            // Activating the tray icon shows the window.
            onAction = { visible = true },
            menu = {
                Item("Open Moria", onClick = { visible = true })
                Item("Quit Moria", onClick = ::exitApplication)
            },
        )

        // Watch state changes and raise an OS notification per new alert, capped per wave: past
        // three, the rest are summed up in one notification.
        running?.let { c ->
            LaunchedEffect(c) {
                // prev starts null, so the first emitted state is compared against null by
                // alertsFor.
                var prev: WorkspaceState? = null
                // Collection lasts until the effect is cancelled, which happens when running
                // changes to another core or this part of the composition leaves.
                c.state.collect { now ->
                    val fresh = alertsFor(prev, now, Foreground.looking, NotifySettings::get)
                    // prev is updated before sending, so the next wave is compared only against
                    // this state.
                    prev = now
                    // Example: a wave of 5 new alerts sends three notifications, then one reading
                    // "2 more new messages". A wave of exactly 3 sends no summary.
                    // TrayState hands a notification only to a collector already waiting (a
                    // rendezvous channel and trySend), so sent back to back all but the first of a
                    // wave were dropped: yield after each send lets the tray's collector, queued on
                    // the same Swing dispatcher, show it and wait again before the next.
                    for (a in fresh.take(3)) { tray.sendNotification(Notification(a.title, a.body)); yield() }
                    if (fresh.size > 3) {
                        tray.sendNotification(
                            Notification("Moria", "${fresh.size - 3} more new messages"),
                        )
                        yield()
                    }
                }
            }
        }

        // While running is null during bootstrap, this is plain "Moria". The state is collected,
        // so the title follows each change of project.
        val title = workspaceTitleFor(running?.state?.collectAsState()?.value)

        Window(
            onCloseRequest = ::exitApplication,
            title = title,
            visible = visible,
            state = rememberWindowState(width = 1100.dp, height = 760.dp),
        ) {
            // Tell Foreground whether this window has focus.
            val windowFocused = LocalWindowInfo.current.isWindowFocused
            // SideEffect runs after each successful recomposition, so Foreground.focused follows
            // every change in window focus.
            SideEffect { Foreground.focused = windowFocused }
            AppMenuBar()
            // This branches on the initial core, not on running. In a packaged run it stays null,
            // so Bootstrapped stays in the window and shows App itself once ready. onReady only
            // feeds the tray collector and the title.
            if (core != null) {
                App(core)
            } else {
                Bootstrapped(onReady = { running = it })
            }
        }
    }
}

/** The window menu bar. */
@Composable
private fun FrameWindowScope.AppMenuBar() {
    MenuBar {
        // Menu items forward their clicks to the app as menu actions. SwitchTab takes a
        // zero-based tab index that follows item order, Chats 0 through People 3, while the Meta
        // shortcut digit is one higher.
        Menu("File") {
            Item(
                "New Chat",
                shortcut = KeyShortcut(Key.N, meta = true),
                onClick = { AppRequests.menuAction.tryEmit(MenuAction.NewChat) },
            )
        }
        Menu("View") {
            Item(
                "Chats",
                shortcut = KeyShortcut(Key.One, meta = true),
                onClick = { AppRequests.menuAction.tryEmit(MenuAction.SwitchTab(0)) },
            )
            Item(
                "Tasks",
                shortcut = KeyShortcut(Key.Two, meta = true),
                onClick = { AppRequests.menuAction.tryEmit(MenuAction.SwitchTab(1)) },
            )
            Item(
                "Agents",
                shortcut = KeyShortcut(Key.Three, meta = true),
                onClick = { AppRequests.menuAction.tryEmit(MenuAction.SwitchTab(2)) },
            )
            Item(
                "People",
                shortcut = KeyShortcut(Key.Four, meta = true),
                onClick = { AppRequests.menuAction.tryEmit(MenuAction.SwitchTab(3)) },
            )
        }
        // Settings sits under Window rather than in a menu of its own.
        Menu("Window") {
            Item(
                "Settings",
                shortcut = KeyShortcut(Key.Comma, meta = true),
                onClick = { AppRequests.menuAction.tryEmit(MenuAction.Settings) },
            )
        }
        // About Moria has no shortcut, so it is reached only through the Help menu.
        Menu("Help") {
            Item(
                "About Moria",
                onClick = { AppRequests.menuAction.tryEmit(MenuAction.About) },
            )
        }
    }
}

/**
 * The window title shows the open project's name, if it has one.
 */
internal fun workspaceTitleFor(ws: WorkspaceState?): String {
    // A null state, a missing project or a blank name all give "Moria". A project named Atlas
    // gives "Moria — Atlas".
    val name = ws?.project?.name
    return if (name.isNullOrBlank()) "Moria" else "Moria — $name"
}

/**
 * Packaged flow: nothing is listening yet, so bring the local facade up here, inside the window
 * with its progress shown, before the app. A failure shows its message, a retry and a way to copy
 * the details.
 */
@Composable
private fun Bootstrapped(onReady: (MoriaCore) -> Unit) {
    var core by remember { mutableStateOf<MoriaCore?>(null) }
    var step by remember { mutableStateOf("Starting Moria…") }
    var failed by remember { mutableStateOf<HostBootstrap.Result.Failed?>(null) }
    var attempt by remember { mutableIntStateOf(0) }

    // Keyed on attempt, so Try again cancels this effect and restarts it. Clearing failed first
    // brings the spinner back while the new attempt runs, and step follows the progress text that
    // start reports.
    LaunchedEffect(attempt) {
        failed = null
        when (val r = HostBootstrap.start { step = it }) {
            is HostBootstrap.Result.Ready -> {
                // The core is kept here as well as passed to onReady, because this composable
                // renders App itself once it has one.
                core = r.core
                onReady(r.core)
            }
            is HostBootstrap.Result.Failed -> failed = r
        }
    }

    val c = core
    if (c != null) {
        App(c)
        return
    }

    Surface(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Copied to a local so the smart cast to non-null holds for the reads below.
            val f = failed
            if (f == null) {
                CircularProgressIndicator()
                Text(step, style = MaterialTheme.typography.titleMedium)
            } else {
                val clipboard = LocalClipboardManager.current
                Text(f.message, style = MaterialTheme.typography.titleMedium)
                Text(
                    "Moria runs a small helper in the background that keeps your account " +
                        "and agents on this computer. Try again, or copy the details and " +
                        "send them to us.",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.widthIn(max = 480.dp),
                )
                // Bumping attempt is the only way to retry, and it relaunches the effect above.
                Button(onClick = { attempt++ }) { Text("Try again") }
                // Copies f.detail rather than the message shown above.
                TextButton(onClick = { clipboard.setText(AnnotatedString(f.detail)) }) {
                    Text("Copy details")
                }
            }
        }
    }
}
