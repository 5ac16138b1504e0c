/*
 * People in the workspace, their roles and profiles, and my own editable profile.
 */
package im.moria.app.model

data class Person(
    val id: String,
    val name: String,
    val handle: String,
    val role: Role,
    val isYou: Boolean = false,
    /** Agents may not address this person. */
    val excludeFromAgents: Boolean = false,
    /** The person left the workspace; kept so old messages still have a name. */
    val left: Boolean = false,
    val profile: PersonProfile? = null,
)

enum class Role(val label: String, val summary: String) {
    Owner("Owner", "Runs the project and can do everything"),
    Admin("Admin", "Can manage people, chats and agents"),
    Member("Member", "Can chat, work with agents and approve their actions"),
    Observer("Observer", "Can read the chats but not post"),
}

/** What others see of a person's profile. Links are (url, label) pairs. */
data class PersonProfile(
    val about: String?,
    val pronouns: String?,
    val timeZone: String?,
    val links: List<Pair<String, String?>>,
    val status: String?,
    val statusUntil: Long?,
    /** Base64 JPEG. */
    val photo: String?,
    val public: Boolean,
)

/** My own profile as I edit it. Links are (url, label) pairs. */
data class MyProfile(
    val name: String,
    val about: String = "",
    val pronouns: String = "",
    val timeZone: String = "",
    val links: List<Pair<String, String?>> = emptyList(),
    val status: String = "",
    val statusUntil: Long? = null,
    /** Base64 JPEG. */
    val photo: String? = null,
    val public: Boolean = true,
)
