/*
 * Carries group instructions in serialized form and converts them to the GroupInstructionsView
 * model; only version must be present, and other fields default to empty or zero values.
 */
package im.moria.app.core.host

import im.moria.app.model.GroupInstructionsView
import im.moria.app.protocol.InstructionSection
import kotlinx.serialization.Serializable

// Serializable form of the versioned group instructions.
@Serializable
data class InstructionsDto(
    val version: Int,
    val text: String = "",
    val agents: Map<String, InstructionSectionDto> = emptyMap(),
    val editorId: String = "",
    val at: Long = 0,
    val messageId: String? = null,
) {
    /**
     * Copies fields across, rebuilding each agent entry as an InstructionSection from its name and
     * text under the same key.
     */
    fun toModel(): GroupInstructionsView = GroupInstructionsView(
        version = version,
        text = text,
        sections = agents.mapValues { InstructionSection(it.value.name, it.value.text) },
        editorId = editorId,
        at = at,
        messageId = messageId,
    )
}
