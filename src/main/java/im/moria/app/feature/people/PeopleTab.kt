/*
 * The People tab: everyone in the project, by name, with their username and role. A row opens the
 * person's page.
 */
package im.moria.app.feature.people

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.model.PrincipalKind
import im.moria.app.nav.LocalNav
import im.moria.app.nav.Route
import im.moria.app.rememberWorkspace
import im.moria.app.ui.Avatar
import im.moria.app.ui.GroupRow
import im.moria.app.ui.LocalWindowClass
import im.moria.app.ui.WindowClass

@Composable
fun PeopleTab() {
    val nav = LocalNav.current
    val ws = rememberWorkspace()
    val twoPane = LocalWindowClass.current == WindowClass.Expanded
    // People who left the project stay in the workspace for old messages, but not in this list.
    val people = ws.value.people.filter { !it.left }.sortedBy { it.name.lowercase() }
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 12.dp)) {
        items(people, key = { it.id }) { p ->
            GroupRow(
                if (p.isYou) "${p.name} (you)" else p.name,
                "@${p.handle} · ${p.role.label}",
                leading = { Avatar(p.name, PrincipalKind.Human, id = p.id) },
                onClick = { nav.open(Route.Person(p.id), twoPane) },
            )
        }
    }
}
