/*
 * Invites people into the project: the role they join with and the group chats the invite covers,
 * then the invite link itself, shown as a QR code to scan, as text to copy, and to share. The
 * link is made through onboarding's submitInvite, which asks the core for it and keeps either the
 * link or a readable failure. Changing the role or the chats drops a link already made, so the
 * one on screen always matches the choices above it.
 */
package im.moria.app.feature.people

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.feature.onboarding.submitInvite
import im.moria.app.model.ConversationKind
import im.moria.app.model.Role
import im.moria.app.nav.LocalNav
import im.moria.app.rememberShareText
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.CopyBlock
import im.moria.app.ui.GroupRow
import im.moria.app.ui.ListGroup
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import im.moria.app.ui.SecondaryButton
import io.github.alexzhirkevich.qrose.rememberQrCodePainter
import kotlinx.coroutines.launch

/**
 * Invite people to the project. Opened from a chat, the invite starts out covering that chat;
 * opened without one, the chats are ticked here.
 */
@Composable
fun InviteScreen(conversationId: String?) {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    val share = rememberShareText()
    val conv = conversationId?.let { ws.conversation(it) }
    val groups = ws.conversations.filter { it.kind == ConversationKind.Group }

    val role = remember { mutableStateOf(Role.Member) }
    val picked = remember { mutableStateOf(setOfNotNull(conversationId)) }
    val link = remember { mutableStateOf<String?>(null) }
    val failure = remember { mutableStateOf<String?>(null) }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Invite people", subtitle = conv?.title, onBack = { nav.pop() })
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            ListGroup(title = "They join as") {
                listOf(Role.Member, Role.Observer).forEachIndexed { i, r ->
                    val choose = { role.value = r; link.value = null }
                    GroupRow(
                        title = r.label,
                        subtitle = r.summary,
                        leading = { RadioButton(selected = role.value == r, onClick = choose) },
                        chevron = false,
                        divider = i < 1,
                        onClick = choose,
                    )
                }
            }
            ListGroup(title = "Chats the invite covers") {
                groups.forEachIndexed { i, c ->
                    val on = c.id in picked.value
                    val toggle = { picked.value = if (on) picked.value - c.id else picked.value + c.id; link.value = null }
                    GroupRow(
                        title = c.title,
                        subtitle = "${c.personIds.size} ${if (c.personIds.size == 1) "person" else "people"}",
                        leading = { Checkbox(on, onCheckedChange = { toggle() }) },
                        chevron = false,
                        divider = i < groups.lastIndex,
                        onClick = toggle,
                    )
                }
            }
            val l = link.value
            if (l == null) {
                PrimaryButton(
                    "Make an invite",
                    onClick = { scope.launch { submitInvite(failure, core, picked.value.toList(), role, link) } },
                    modifier = Modifier.fillMaxWidth(),
                )
            } else {
                // Dark modules on white, whatever the theme, so a camera reads it.
                Image(
                    rememberQrCodePainter(l),
                    contentDescription = "QR code of the invite link",
                    modifier = Modifier
                        .align(Alignment.CenterHorizontally)
                        .background(Color.White)
                        .padding(12.dp)
                        .size(220.dp),
                )
                CopyBlock(l)
                SecondaryButton("Share", onClick = { share(l) })
            }
            failure.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
            }
            Text(
                "Anyone with the link joins these chats. They see messages sent from now on, not the ones before they joined.",
                color = Q.colors.inkSoft,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
