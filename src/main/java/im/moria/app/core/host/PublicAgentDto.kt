/*
 * Serializable agent profile; only handle and inboxId are required, and the other fields take
 * their defaults when absent.
 */
package im.moria.app.core.host

import kotlinx.serialization.Serializable

@Serializable
data class PublicAgentDto(
    val handle: String,
    val inboxId: String,
    val bio: String = "",
    val dmAllowed: Boolean = false,
    val skills: List<String> = emptyList(),
)
