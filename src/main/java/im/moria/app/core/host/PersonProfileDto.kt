/*
 * Holds a person's profile in its serialized form and copies it into the PersonProfile model,
 * where each link becomes a url-to-label pair.
 */
package im.moria.app.core.host

import im.moria.app.model.PersonProfile
import kotlinx.serialization.Serializable

/**
 * Absent keys take these defaults, so a profile missing public counts as public.
 */
@Serializable
data class PersonProfileDto(
    val about: String? = null,
    val pronouns: String? = null,
    val timeZone: String? = null,
    val links: List<ProfileLinkDto> = emptyList(),
    val status: String? = null,
    val statusUntil: Long? = null,
    val photo: String? = null,
    val public: Boolean = true,
) {
    /**
     * Links keep their order, and an empty list maps to an empty list.
     */
    fun toModel(): PersonProfile = PersonProfile(
        about = about,
        pronouns = pronouns,
        timeZone = timeZone,
        links = links.map { it.url to it.label },
        status = status,
        statusUntil = statusUntil,
        photo = photo,
        public = public,
    )
}
