/*
 * Serializable profile record whose defaults let absent keys decode to empty values, and which
 * converts to the MyProfile model.
 */
package im.moria.app.core.host

import im.moria.app.model.MyProfile
import kotlinx.serialization.Serializable

@Serializable
data class MyProfileDto(
    val name: String = "",
    val about: String = "",
    val pronouns: String = "",
    val timeZone: String = "",
    val links: List<ProfileLinkDto> = emptyList(),
    val status: String = "",
    val statusUntil: Long? = null,
    val photo: String? = null,
    val `public`: Boolean = true,
) {
    /**
     * Arguments are positional, so their order must match MyProfile's parameters; each link
     * becomes a url-to-label pair.
     */
    fun toModel() = MyProfile(
        name, about, pronouns, timeZone, links.map { it.url to it.label },
        status, statusUntil, photo, `public`,
    )
}
