package im.moria.app.core.host

import kotlinx.serialization.Serializable

/**
 * One emoji reaction. [senders] lists who reacted with this emoji.
 */
@Serializable
data class ReactionDto(
    val emoji: String,
    val senders: List<String> = emptyList(),
)
