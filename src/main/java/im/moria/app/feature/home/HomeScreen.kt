/*
 * The home screen: the project's four tabs (chats, tasks, agents, people) under a top bar with the
 * drawer and settings buttons, each tab with its own action button. On an expanded window the
 * route beside Home is passed in as detail and shown in a second pane.
 */
package im.moria.app.feature.home

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material.icons.outlined.GroupAdd
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.automirrored.outlined.Login
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material.icons.outlined.SmartToy
import androidx.compose.material.icons.outlined.TaskAlt
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.VerticalDivider
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import kotlinx.coroutines.launch

/** The home tabs, in menu order (View › Chats is 0 … People is 3). */
enum class Tab(val icon: ImageVector) {
    /**
     * Entries are read by position: nav.homeTab is an index into Tab.entries and the bottom bar
     * stores t.ordinal, so reordering these entries changes which tab a stored index opens.
     */
    Chats(Icons.Outlined.ChatBubbleOutline),
    Tasks(Icons.Outlined.TaskAlt),
    Agents(Icons.Outlined.SmartToy),
    People(Icons.Outlined.Group),
}

/**
 * Opts in to Material3 APIs marked experimental, which the top app bar here uses.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(detail: (@Composable () -> Unit)? = null) {
    // The navigator supplies both the current tab index and every route this screen opens.
    val nav = LocalNav.current
    // ws is read through .value for the project and the signed-in person, which feed the drawer
    // header and the top bar title.
    val ws = rememberWorkspace()
    // Opening and closing the drawer are launched in this scope because click handlers cannot
    // suspend.
    val scope = rememberCoroutineScope()
    // The drawer starts closed; only the two menu buttons and the drawer items change it.
    val drawer = rememberDrawerState(DrawerValue.Closed)
    // Indexing throws if homeTab is outside 0..3; for example, homeTab 2 gives Agents.
    val tab = Tab.entries[nav.homeTab]
    // The tab's action button; the Tasks tab has none.
    val fab = when (tab) {
        // The button is rebuilt from the current tab on each composition, so switching tabs swaps
        // its label, icon and route together.
        Tab.Chats -> Fab("New chat", Icons.Outlined.Add) { nav.push(Route.NewChat) }
        // A null button leaves the scaffold's action-button slot empty.
        Tab.Tasks -> null
        Tab.Agents -> Fab("Connect an agent", Icons.Outlined.Add) { nav.push(Route.ConnectAgent) }
        // Passing null means the invite is not tied to any single chat.
        Tab.People -> Fab("Invite people", Icons.Outlined.GroupAdd) { nav.push(Route.Invite(null)) }
    }
    // Without a project, the drawer header falls back to "Moria" and the top bar falls back to the
    // tab's name.
    val project = ws.value.project

    // The drawer wraps the whole row, so it opens over the detail pane as well as the list.
    ModalNavigationDrawer(
        drawerState = drawer,
        drawerContent = {
            ModalDrawerSheet {
                // The header has its own menu button, which only closes the drawer, alongside the
                // project and the person's name.
                Row(Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = { scope.launch { closeDrawer(drawer) } }, content = HomeScreenSlots.drawerMenuIcon)
                    Spacer(Modifier.width(8.dp))
                    Column {
                        // A project with emoji 🚀 and name Launch shows "🚀 Launch".
                        Text(project?.let { "${it.emoji} ${it.name}" } ?: "Moria", style = MaterialTheme.typography.titleMedium)
                        // With no signed-in person, the second line is omitted and the header
                        // keeps one line.
                        ws.value.me?.let { Text(it.name, style = MaterialTheme.typography.bodySmall) }
                    }
                }
                Spacer(Modifier.height(8.dp))
                // Each item closes the drawer before it opens its screen.
                fun go(route: Route) { scope.launch { closeDrawer(drawer) }; nav.push(route) }
                // None of these items marks a current destination, so selected stays false. go
                // launches the close without waiting for it and pushes the route straight away, so
                // the new screen does not wait for the close animation.
                NavigationDrawerItem(
                    label = { Text("Join another project") }, selected = false,
                    icon = { Icon(Icons.AutoMirrored.Outlined.Login, null) }, onClick = { go(Route.JoinProject) },
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
                NavigationDrawerItem(
                    label = { Text("Settings") }, selected = false,
                    icon = { Icon(Icons.Outlined.Settings, null) }, onClick = { go(Route.Settings) },
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
                NavigationDrawerItem(
                    label = { Text("About Moria") }, selected = false,
                    icon = { Icon(Icons.Outlined.Info, null) }, onClick = { go(Route.About) },
                    modifier = Modifier.padding(horizontal = 12.dp),
                )
            }
        },
    ) {
        // Laid out left to right: the tab list, then the divider and detail when a detail is
        // given.
        Row(Modifier.fillMaxSize()) {
            // With a detail beside it, the list keeps a fixed width and the detail takes the rest.
            val list = if (detail != null) Modifier.width(380.dp).fillMaxHeight() else Modifier.fillMaxSize()
            // The scaffold holds the list side only. Its body fades between tabs, 160 ms in and
            // 100 ms out, and is drawn by the shared tabContent lambda keyed on the current tab.
            Scaffold(
                modifier = list,
                topBar = {
                    TopAppBar(
                        title = { Text(project?.let { "${it.emoji} ${it.name}" } ?: tab.name) },
                        navigationIcon = {
                            IconButton(onClick = { scope.launch { openDrawer(drawer) } }, content = HomeScreenSlots.menuIcon)
                        },
                        actions = {
                            IconButton(onClick = { nav.push(Route.Settings) }, content = HomeScreenSlots.settingsIcon)
                        },
                    )
                },
                bottomBar = {
                    NavigationBar {
                        Tab.entries.forEach { t ->
                            NavigationBarItem(
                                selected = t == tab,
                                onClick = { nav.setHomeTab(t.ordinal) },
                                icon = { Icon(t.icon, null) },
                                label = { Text(t.name) },
                            )
                        }
                    }
                },
                floatingActionButton = {
                    fab?.let { f ->
                        ExtendedFloatingActionButton(
                            onClick = f.onClick,
                            icon = { Icon(f.icon, null) },
                            text = { Text(f.label) },
                        )
                    }
                },
            ) { padding ->
                AnimatedContent(
                    tab,
                    Modifier.padding(padding).fillMaxSize(),
                    transitionSpec = { fadeIn(tween(160)) togetherWith fadeOut(tween(100)) },
                    label = "tab",
                    content = HomeScreenSlots.tabContent,
                )
            }
            // When there is no detail, the list's modifier has already filled the whole row.
            if (detail != null) {
                VerticalDivider()
                // weight(1f) gives the detail every width the 380 dp list and the divider leave
                // over; in a 1000 dp window, that is about 620 dp less the divider.
                Box(Modifier.weight(1f).fillMaxHeight()) { detail() }
            }
        }
    }
}
