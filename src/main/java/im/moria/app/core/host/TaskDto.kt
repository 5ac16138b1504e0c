package im.moria.app.core.host

import kotlinx.serialization.Serializable

/** Wire shape of a task. */
@Serializable
data class TaskDto(
    val id: String,
    val conversationId: String,
    val title: String,
    val assigneeId: String? = null,
    val state: String = "Open",
    val note: String = "",
    val progress: Int? = null,
    val startedAt: Long? = null,
    val updatedAt: Long? = null,
    val parentId: String? = null,
    val links: List<LinkDto> = emptyList(),
    val creatorId: String? = null,
)
