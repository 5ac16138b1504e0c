/*
 * Renders a chat's members section inside a Column, giving one row per person and then an "Add
 * people" row only when canManage and isGroup are both true. The state holders come from the
 * caller, so row actions and the add row write to state the enclosing screen owns. Tapping "Add
 * people" only sets addingPeople to true.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp
import im.moria.app.model.Person
import im.moria.app.model.PrincipalKind
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.ui.Avatar
import im.moria.app.ui.GroupRow

/**
 * Members group of the chat members screen: one row per person, followed by an
 * "Add people" row when the chat is a group we can manage.
 */
@Composable
private fun ColumnScope.MembersListContent(
    people: List<Person>,
    canManage: Boolean,
    isGroup: Boolean,
    addingPeople: MutableState<Boolean>,
    nav: Navigator,
    twoPane: Boolean,
    failure: MutableState<String?>,
    removing: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    people.forEachIndexed { i, p ->
        val title = if (p.isYou) "${p.name} (you)" else p.name
        // listOfNotNull drops the absent note, so handle h gives just "@h", or "@h · Agents don't
        // read…" when excludeFromAgents is set.
        val subtitle = listOfNotNull(
            "@${p.handle}",
            if (p.excludeFromAgents) "Agents don't read this person's messages" else null,
        ).joinToString(" · ")
        // Only other people open a profile when tapped.
        val onClick: (() -> Unit)? = if (!p.isYou) {
            // Keyed remember reuses the click lambda across recompositions until nav, the person
            // or twoPane changes.
            remember(nav, p, twoPane) { { nav.open(Route.Person(p.id), twoPane) } }
        } else {
            null
        }
        // The divider is skipped only under the final row overall. With three people and no add
        // row, rows 0 and 1 get one, and row 2 does not.
        GroupRow(
            title = title,
            subtitle = subtitle,
            icon = null,
            leading = { Avatar(p.name, PrincipalKind.Human, 36.dp, id = p.id) },
            chevron = false,
            divider = i < people.lastIndex || canManage && isGroup,
            trailing = { membersRowActions(p, canManage, failure, removing, busy) },
            onClick = onClick,
        )
    }
    // This must match the divider test above so the last person row gets a divider exactly when
    // this row follows.
    if (canManage && isGroup) {
        GroupRow(
            title = "Add people",
            subtitle = "From your other chats, or by username",
            icon = Icons.Outlined.PersonAdd,
            chevron = false,
            iconTint = MaterialTheme.colorScheme.primary,
            titleColor = MaterialTheme.colorScheme.primary,
            divider = false,
            onClick = remember(addingPeople) { { addingPeople.value = true } },
        )
    }
}
