package im.moria.app.core.host

import kotlinx.serialization.Serializable

/**
 * One quick-answer option. [id] identifies the option, [label] is the text
 * shown for it, and [recommended] marks it as the suggested choice.
 */
@Serializable
data class QuickAnswerDto(
    val id: String,
    val label: String,
    val recommended: Boolean = false,
)
