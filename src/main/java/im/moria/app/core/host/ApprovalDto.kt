/*
 * Describes one approval record for kotlinx.serialization: an action and its preview, tied to a
 * conversation, an agent and optionally a task.
 */
package im.moria.app.core.host

import kotlinx.serialization.Serializable

/**
 * When decoding, fields left out of the input take these defaults, such as status "Pending" and
 * risk "Medium", while a missing id, conversationId, agentId or action makes decoding fail.
 */
@Serializable
data class ApprovalDto(
    val id: String,
    val conversationId: String,
    val agentId: String,
    val taskId: String? = null,
    val action: String,
    val preview: String = "",
    val risk: String = "Medium",
    val status: String = "Pending",
    val links: List<LinkDto> = emptyList(),
)
