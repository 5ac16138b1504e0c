/*
 * Renders a conversation member's role label and, for managers, a remove button, plus a helper
 * that trades the add-people prompt for the invite route. The row never removes anyone itself; it
 * only writes shared MutableState that its caller observes.
 */
package im.moria.app.feature.chat

import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.RemoveCircleOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import im.moria.app.model.Person
import im.moria.app.model.Role
import im.moria.app.nav.Navigator
import im.moria.app.nav.Route
import im.moria.app.theme.Q

@Composable
private fun MemberRow(
    p: Person,
    canManage: Boolean,
    failure: MutableState<String?>,
    removing: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            p.role.label,
            color = Q.colors.inkSoft,
            style = MaterialTheme.typography.labelMedium,
        )
        // Managers may remove other members, but never themselves or the owner.
        if (canManage && !p.isYou && p.role != Role.Owner) {
            // A tap first clears any earlier failure, then records this member's id in removing.
            // The button is disabled while busy is true, so a second removal can't start
            // mid-operation.
            IconButton(
                onClick = {
                    failure.value = null
                    removing.value = p.id
                },
                enabled = !busy.value,
            ) {
                // Putting the member's name in the description tells screen readers apart from
                // each row's identical icon.
                Icon(
                    Icons.Outlined.RemoveCircleOutline,
                    contentDescription = "Remove ${p.name}",
                    tint = MaterialTheme.colorScheme.error,
                )
            }
        }
    }
}

// Closes the add-people prompt and opens the invite flow for this conversation.
private fun invitePeople(nav: Navigator, conversationId: String, addingPeople: MutableState<Boolean>) {
    // Reset before pushing, so the prompt is not left open behind the invite route.
    addingPeople.value = false
    nav.push(Route.Invite(conversationId))
}
