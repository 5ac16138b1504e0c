package im.moria.app.core.host

import kotlinx.serialization.Serializable

/**
 * Wire shape of a message body. [type] picks the kind (Text, Notice, TaskRef, ApprovalRef,
 * File); the fields that kind doesn't use are absent.
 */
@Serializable
data class BodyDto(
    val type: String,
    val text: String? = null,
    val taskId: String? = null,
    val approvalId: String? = null,
    val kind: String? = null,
    val name: String? = null,
    val mime: String? = null,
    val size: Long? = null,
    val durationMs: Long? = null,
    val transcript: String? = null,
    val caption: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val thumbnail: String? = null,
)
