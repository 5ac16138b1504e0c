/*
 * Keeps the window's menu bar and two button labels as shared composable lambdas in one object,
 * each built once and returned unchanged by its getter. The menu-bar lambda assembles File, View,
 * Window and Help from the four menu-content lambdas, reading those fields when it runs. Every
 * menu item's click calls tryEmit on AppRequests.menuAction with a MenuAction, so the click is
 * handled wherever that flow is collected rather than here.
 */
package im.moria.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyShortcut
import androidx.compose.ui.window.MenuBarScope
import androidx.compose.ui.window.MenuScope
import im.moria.app.nav.AppRequests
import im.moria.app.nav.MenuAction

internal object `ComposableSingletons$MainKt` {
  private var `lambda$_618274407`: @Composable RowScope.() -> Unit = {
    Text("Try again")
  }
  private var `lambda$766951788`: @Composable RowScope.() -> Unit = {
    Text("Copy details")
  }
  // Menu items forward their clicks to the app as menu actions.
  private var `lambda$1180558861`: @Composable MenuScope.() -> Unit = {
    Item(
        "New Chat",
        shortcut = KeyShortcut(Key.N, meta = true),
        onClick = { AppRequests.menuAction.tryEmit(MenuAction.NewChat) },
    )
  }
  /**
   * SwitchTab takes a zero-based tab index that follows item order, Chats 0 through People 3,
   * while the Meta shortcut digit is one higher: Meta+3 selects Agents with index 2.
   */
  private var `lambda$1687211332`: @Composable MenuScope.() -> Unit = {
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
  private var `lambda$2118128133`: @Composable MenuScope.() -> Unit = {
    Item(
        "Settings",
        shortcut = KeyShortcut(Key.Comma, meta = true),
        onClick = { AppRequests.menuAction.tryEmit(MenuAction.Settings) },
    )
  }
  /**
   * About Moria has no shortcut, so it is reached only through the Help menu.
   */
  private var `lambda$_1745922362`: @Composable MenuScope.() -> Unit = {
    Item(
        "About Moria",
        onClick = { AppRequests.menuAction.tryEmit(MenuAction.About) },
    )
  }
  /**
   * Menus are composed in the order written here, and Settings sits under Window rather than in a
   * menu of its own.
   */
  private var `lambda$_1283266441`: @Composable MenuBarScope.() -> Unit = {
    Menu("File", content = `lambda$1180558861`)
    Menu("View", content = `lambda$1687211332`)
    Menu("Window", content = `lambda$2118128133`)
    Menu("Help", content = `lambda$_1745922362`)
  }

  internal fun `getLambda$_618274407`(): @Composable RowScope.() -> Unit {
    return `lambda$_618274407`
  }

  internal fun `getLambda$766951788`(): @Composable RowScope.() -> Unit {
    return `lambda$766951788`
  }

  internal fun `getLambda$1180558861`(): @Composable MenuScope.() -> Unit {
    return `lambda$1180558861`
  }

  internal fun `getLambda$1687211332`(): @Composable MenuScope.() -> Unit {
    return `lambda$1687211332`
  }

  internal fun `getLambda$2118128133`(): @Composable MenuScope.() -> Unit {
    return `lambda$2118128133`
  }

  internal fun `getLambda$_1745922362`(): @Composable MenuScope.() -> Unit {
    return `lambda$_1745922362`
  }

  /**
   * Returns the same stored instance on every call, as the other getters do.
   */
  internal fun `getLambda$_1283266441`(): @Composable MenuBarScope.() -> Unit {
    return `lambda$_1283266441`
  }
}
