/*
 * Holds composable lambdas for the home screen: two menu icons, a settings icon, and tab content
 * that renders one of four tab composables for the given Tab. Each lambda is created once as a
 * private field, and an internal getter exposes it, so every caller gets the same instance.
 */
package im.moria.app.feature.home

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import im.moria.app.feature.agents.AgentsTab
import im.moria.app.feature.chat.ChatsTab
import im.moria.app.feature.people.PeopleTab
import im.moria.app.feature.tasks.TasksTab

object HomeScreenSlots {
  

private val menuIconLambda = @Composable { Icon(Icons.Outlined.Menu, "Menu") }
private val tabContentLambda: @Composable AnimatedContentScope.(Tab) -> Unit = { t ->
  when (t) {
    Tab.Chats  -> ChatsTab()
    Tab.Tasks  -> TasksTab()
    Tab.Agents -> AgentsTab()
    Tab.People -> PeopleTab()
  }
}
/**
 * Draws the same icon as menuIconLambda but is a separate instance, exposed as drawerMenuIcon.
 */
private val drawerMenuIconLambda = @Composable { Icon(Icons.Outlined.Menu, "Menu") }
private val settingsIconLambda = @Composable { Icon(Icons.Outlined.Settings, "Settings") }

  /**
   * The getter returns the stored lambda instead of building a new one, so the reference stays the
   * same across recompositions.
   */
  internal val menuIcon:
      @Composable () -> Unit
  get() = menuIconLambda

  internal val tabContent:
      @Composable AnimatedContentScope.(Tab) -> Unit
  get() = tabContentLambda

  internal val drawerMenuIcon:
      @Composable () -> Unit
  get() = drawerMenuIconLambda

  internal val settingsIcon:
      @Composable () -> Unit
  get() = settingsIconLambda
}
