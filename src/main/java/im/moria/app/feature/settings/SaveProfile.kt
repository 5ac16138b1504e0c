/*
 * Saves the profile form from its Compose state holders through the core, then leaves the screen
 * on success. While saving, busy is set, the message is cleared and the status expiry is worked
 * out. Any failure is shown as a plain message instead.
 */
package im.moria.app.feature.settings

import androidx.compose.runtime.MutableState
import im.moria.app.core.MoriaCore
import im.moria.app.core.net.currentTimeMillis
import im.moria.app.core.plainError
import im.moria.app.deviceTimeZone
import im.moria.app.model.MyProfile
import im.moria.app.nav.Navigator

internal suspend fun saveProfile(
    start: MyProfile,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
    status: MutableState<String>,
    statusFor: MutableState<Int>,
    core: MoriaCore,
    name: MutableState<String>,
    about: MutableState<String>,
    pronouns: MutableState<String>,
    showTime: MutableState<Boolean>,
    links: MutableState<List<String>>,
    photo: MutableState<String?>,
    isPublic: MutableState<Boolean>,
    nav: Navigator,
) {
    busy.value = true; message.value = null
    // A blank status has no expiry. A choice of -1 keeps the profile's existing expiry while it is
    // still ahead; one already past is not kept. Otherwise
    // the chosen CLEAR entry's second value is added to the current time, so 3600000 gives now +
    // 3600000; a null second leaves until null.
    val until: Long? = when {
        status.value.isBlank() -> null
        statusFor.value == -1 -> start.statusUntil?.takeIf { it > currentTimeMillis() }
        else -> CLEAR[statusFor.value].second?.let { currentTimeMillis() + it }
    }
    // Text is trimmed and blank links are dropped, each kept link being paired with null. The time
    // zone is sent empty unless showing the time is on. Any thrown error keeps the screen open.
    runCatching {
        core.setProfile(MyProfile(
            name = name.value.trim(),
            pronouns = pronouns.value.trim(),
            about = about.value.trim(),
            timeZone = if (showTime.value) deviceTimeZone() else "",
            links = links.value.map { it.trim() }.filter { it.isNotEmpty() }.map { it to null },
            status = status.value.trim(),
            statusUntil = until,
            photo = photo.value,
            public = isPublic.value,
        ))
    }.onSuccess { nav.pop() }.onFailure { message.value = plainError(it) }
    // Runs after success or failure, so the form is always re-enabled.
    busy.value = false
}
