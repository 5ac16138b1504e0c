/*
 * A pending request from an AI app to join as an agent, opened from the Agents tab. Approving or
 * denying it leaves the screen.
 */
package im.moria.app.feature.agents

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import im.moria.app.LocalCore
import im.moria.app.feature.connect.EnrollmentReviewContent
import im.moria.app.nav.LocalNav
import im.moria.app.rememberWorkspace
import im.moria.app.theme.Q
import im.moria.app.ui.PrimaryButton
import im.moria.app.ui.QTopBar
import kotlinx.coroutines.launch

/** Review of the enrollment request [id]. */
@Composable
fun EnrollmentReviewScreen(id: String) {
    // The navigator is used to leave the screen, both from the top bar and after an approve or
    // deny.
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()
    // busy is read by EnrollmentReviewContent and handed, with failure, to approveEnrollmentAndPop
    // as state objects that function can write. Deny gets only failure.
    val busy = remember { mutableStateOf(false) }
    // Null means no error line. Any text here is shown under the review content.
    val failure = remember { mutableStateOf<String?>(null) }
    // Looked up on every recomposition, so a request answered elsewhere shows as gone.
    val req = ws.enrollments.firstOrNull { it.id == id }

    Column(Modifier.fillMaxSize()) {
        QTopBar(title = "Review agent", onBack = { nav.pop() })
        Column(
            Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(top = 12.dp, bottom = 40.dp),
        ) {
            // req is null once the id is no longer in ws.enrollments. The screen then offers only
            // a way back.
            if (req == null) {
                Text("This request is gone", style = MaterialTheme.typography.headlineSmall)
                Text(
                    "It was approved or denied somewhere else, or the code expired.",
                    Modifier.padding(top = 6.dp, bottom = 24.dp),
                    color = Q.colors.inkSoft,
                    style = MaterialTheme.typography.bodyLarge,
                )
                PrimaryButton("Back", onClick = { nav.pop() })
            } else {
                // Both callbacks capture req as of this recomposition. They run in the screen's
                // coroutine scope, and the grant value chosen in the content is passed on
                // unchanged.
                EnrollmentReviewContent(
                    request = req,
                    conversations = ws.conversations,
                    busy = busy.value,
                    onGrant = { grant -> scope.launch { approveEnrollmentAndPop(core, req, grant, nav, busy, failure) } },
                    onDeny = { scope.launch { denyEnrollmentAndPop(core, req, nav, failure) } },
                )
                // Shown only while failure holds text. It sits below the content so the buttons
                // stay in place.
                failure.value?.let { Text(it, Modifier.padding(top = 12.dp), color = MaterialTheme.colorScheme.error) }
            }
        }
    }
}
