/*
 * Holds a serializable record of a person and turns it into the domain Person, mapping the stored
 * role name back onto the Role enum.
 */
package im.moria.app.core.host

import im.moria.app.model.Person
import im.moria.app.model.PersonProfile
import im.moria.app.model.Role
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be left out when decoding, and role keeps the enum constant's name.
 */
@Serializable
data class PersonDto(
    val id: String,
    val name: String,
    val handle: String = "",
    val role: String = Role.Member.name,
    val isYou: Boolean = false,
    val excludeFromAgents: Boolean = false,
    val left: Boolean = false,
    val profile: PersonProfileDto? = null,
) {
    /**
     * A role string that matches no Role name, wrong case included, becomes Role.Member, and a
     * null profile stays null.
     */
    fun toModel(): Person = Person(
        id = id,
        name = name,
        handle = handle,
        role = Role.values().firstOrNull { it.name == role } ?: Role.Member,
        isYou = isYou,
        excludeFromAgents = excludeFromAgents,
        left = left,
        profile = profile?.toModel(),
    )
}
