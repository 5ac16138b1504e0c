package im.moria.app.core.host

import kotlinx.serialization.Serializable

/** Wire shape of one agent's section of the group instructions: `{ name, text }`. */
@Serializable
data class InstructionSectionDto(
    val name: String = "",
    val text: String = "",
)
