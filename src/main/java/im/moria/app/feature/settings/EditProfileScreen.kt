/*
 * Loads the user's saved profile once, copies each field into its own Compose state, and lets the
 * user edit those copies with per-field length caps. Nothing is sent until Save, which turns the
 * states into a single saveProfile call. Picked photos are held as Base64 JPEG text, and
 * ProfilePhotoPreview decodes that text back for display. statusFor indexes CLEAR, or is -1 to
 * keep the saved end time; a successful save pops the screen, and a failed one shows
 * the error in plain words and stays.
 */
package im.moria.app.feature.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import im.moria.app.LocalCore
import im.moria.app.decodeImage
import im.moria.app.deviceTimeZone
import im.moria.app.feature.chat.rememberPhotoChooser
import im.moria.app.model.MyProfile
import im.moria.app.model.PrincipalKind
import im.moria.app.nav.LocalNav
import im.moria.app.squareJpeg
import im.moria.app.theme.Q
import im.moria.app.ui.Avatar
import im.moria.app.ui.QTopBar
import im.moria.app.rememberWorkspace

import kotlin.io.encoding.Base64
import kotlin.io.encoding.ExperimentalEncodingApi
import kotlinx.coroutines.launch

/** The choices for clearing the status, with the delay in milliseconds; null never clears it. */
internal val CLEAR = listOf(
    "Never" to null,
    "1 hour" to 3_600_000L,
    "4 hours" to 4 * 3_600_000L,
    "1 day" to 24 * 3_600_000L,
)

/**
 * Edits the user's own profile: photo, name, pronouns, status, about,
 * links, local time and whether the profile is public.
 */
@OptIn(ExperimentalEncodingApi::class)
@Composable
fun EditProfileScreen() {
    val nav = LocalNav.current
    val core = LocalCore.current
    val scope = rememberCoroutineScope()
    val ws by rememberWorkspace()

    // Remembered, so the saved profile is read once for this screen's life; Save still reads
    // start.statusUntil later. With no saved profile, only the name is seeded, from the
    // workspace's own entry or as empty.
    val start = remember { core.myProfile() ?: MyProfile(name = ws.me?.name ?: "") }

    val nameState = remember { mutableStateOf(start.name) }
    var name by nameState
    val pronounsState = remember { mutableStateOf(start.pronouns) }
    var pronouns by pronounsState
    val aboutState = remember { mutableStateOf(start.about) }
    var about by aboutState
    val statusState = remember { mutableStateOf(start.status) }
    var status by statusState

    // -1 keeps the end time the saved status already has.
    val statusForState = remember { mutableStateOf(if (start.statusUntil == null) 0 else -1) }
    var statusFor by statusForState
    // Always exactly three slots: the saved link texts, then blanks, cut to three. One saved link
    // gives [link, "", ""]. With four saved links, only the first three are shown, and saving
    // sends only those.
    val linksState = remember {
        mutableStateOf((start.links.map { it.first } + listOf("", "", "")).take(3))
    }
    var links by linksState
    // The switch starts on when a time zone was saved. Save only sends the boolean; the zone shown
    // below comes from the device.
    val showTimeState = remember { mutableStateOf(start.timeZone.isNotBlank()) }
    var showTime by showTimeState
    val photoState = remember { mutableStateOf<String?>(start.photo) }
    var photo by photoState
    val publicState = remember { mutableStateOf(start.public) }
    var public by publicState

    // Disables Save and changes its label while a save is running, so a second tap can't start
    // another save.
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    val messageState = remember { mutableStateOf<String?>(null) }
    var message by messageState

    // The picked file is squared into a JPEG and kept as Base64; an
    // unreadable file leaves the current photo as it is.
    val pick = rememberPhotoChooser { file ->
        val jpeg = squareJpeg(file.bytes)
        if (jpeg == null) message = "That file isn't a photo this device can read."
        else {
            photo = Base64.encode(jpeg)
            message = null
        }
    }

    val badLink = links.any { it.isNotBlank() && !it.trim().startsWith("https://") }

    Column(modifier = Modifier.fillMaxSize()) {
        QTopBar(title = "Edit profile", onBack = { nav.pop() })

        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .padding(bottom = 40.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    ProfilePhotoPreview(name = name, photo = photo)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // When pick is null, the add/change button is hidden, but an existing photo
                    // can still be removed.
                    if (pick != null) {
                        TextButton(onClick = pick) {
                            Text(if (photo == null) "Add a photo" else "Change photo")
                        }
                    }
                    if (photo != null) {
                        TextButton(onClick = { photo = null }) { Text("Remove photo") }
                    }
                }
            }

            // Each onValueChange truncates with take, so pasted text over the cap is cut, not
            // refused: 64 characters for the name here, 32 for pronouns.
            OutlinedTextField(
                name, { name = it.take(64) }, Modifier.fillMaxWidth(),
                label = { Text("Name") },
                singleLine = true,
            )
            OutlinedTextField(
                pronouns, { pronouns = it.take(32) }, Modifier.fillMaxWidth(),
                label = { Text("Pronouns") },
                singleLine = true,
            )

            OutlinedTextField(
                status, { status = it.take(80) }, Modifier.fillMaxWidth(),
                label = { Text("Status") },
                placeholder = { Text("What are you up to?") },
                singleLine = true,
            )
            // Shown only for a non-blank status. While statusFor is -1, no segment is selected,
            // and the saved end time is kept.
            if (status.isNotBlank()) {
                Text("Clear the status after", style = MaterialTheme.typography.labelLarge, color = Q.colors.inkSoft)
                SingleChoiceSegmentedButtonRow(Modifier.fillMaxWidth()) {
                    // The segment's index is stored directly as statusFor, so Save reads CLEAR in
                    // this same order.
                    CLEAR.forEachIndexed { i, (label, _) ->
                        SegmentedButton(
                            selected = statusFor == i,
                            onClick = { statusFor = i },
                            shape = SegmentedButtonDefaults.itemShape(i, CLEAR.size),
                        ) { Text(label) }
                    }
                }
            }

            // The counter counts characters of about against the 280 cap enforced by the
            // onValueChange.
            OutlinedTextField(
                about, { about = it.take(280) }, Modifier.fillMaxWidth(),
                label = { Text("About") },
                supportingText = { Text("${about.length}/280") },
                minLines = 2,
            )

            Text("Links", style = MaterialTheme.typography.labelLarge, color = Q.colors.inkSoft)
            // Each field edits its own slot by index; the copy-and-replace gives links a new list,
            // and that new value is what makes the state change and recompose.
            links.forEachIndexed { i, link ->
                OutlinedTextField(
                    link, { links = links.toMutableList().also { list -> list[i] = it.take(300) } },
                    Modifier.fillMaxWidth(),
                    placeholder = { Text("https://…") },
                    isError = link.isNotBlank() && !link.trim().startsWith("https://"),
                    singleLine = true,
                )
            }
            if (badLink) {
                Text(
                    "Links start with https://",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Show my local time", style = MaterialTheme.typography.bodyLarge)
                    Text(
                        "Your time zone: ${deviceTimeZone()}",
                        style = MaterialTheme.typography.bodySmall,
                        color = Q.colors.inkSoft,
                    )
                }
                // Only toggles the flag; no time zone is stored from this screen.
                Switch(showTime, { showTime = it })
            }

            // Explains who can see the profile for the current choice.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("Public profile", style = MaterialTheme.typography.bodyLarge)
                    // The wording follows the current switch; the handle falls back to "your
                    // username" when the workspace has no own entry or handle.
                    Text(
                        if (public)
                            "Anyone who looks up @${ws.me?.handle ?: "your username"} sees this profile, and so does Moria's server. Your photo is stored there unencrypted."
                        else
                            "Only the people in your chats see this profile. It travels end to end encrypted.",
                        style = MaterialTheme.typography.bodySmall,
                        color = Q.colors.inkSoft,
                    )
                }
                Switch(public, { public = it })
            }

            Text(
                "People in your chats get the new profile when you save. Anyone who already saw the old one may still have it.",
                style = MaterialTheme.typography.bodySmall,
                color = Q.colors.inkSoft,
            )

            message?.let {
                Text(
                    it,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // Enabled only when no save is running, the name is non-blank and every link passes
            // the https check.
            Button(
                onClick = {
                    // busy is set and message cleared before the suspend call, so an old error
                    // doesn't linger during the retry. A success pops the screen; a failure keeps
                    // it open with the error.
                    scope.launch {
                        saveProfile(
                            start, busyState, messageState, statusState, statusForState, core, nameState, aboutState,
                            pronounsState, showTimeState, linksState, photoState, publicState, nav,
                        )
                    }
                },
                enabled = !busy && name.isNotBlank() && !badLink,
                modifier = Modifier.fillMaxWidth(),
            ) { Text(if (busy) "Saving…" else "Save") }
        }
    }
}

/** The photo when it decodes, otherwise an avatar drawn from the name. */
@OptIn(ExperimentalEncodingApi::class)
@Composable
private fun ProfilePhotoPreview(name: String, photo: String?) {
    // Keyed on photo, so decoding reruns only when the Base64 text changes. runCatching turns bad
    // Base64 or an unreadable image into null, which shows the avatar instead.
    val bmp = remember(photo) {
        photo?.let { runCatching { decodeImage(Base64.decode(it)) }.getOrNull() }
    }
    if (bmp != null) {
        Image(
            bmp, "Your photo",
            Modifier.size(92.dp).clip(CircleShape),
            contentScale = ContentScale.Crop,
        )
    } else {
        // A blank name is replaced with "?" so the avatar always has text to draw from.
        Avatar(name.ifBlank { "?" }, PrincipalKind.Human, size = 84.dp)
    }
}
