/*
 * Serializable current instructions plus their history; missing fields decode to null and an empty
 * list.
 */
package im.moria.app.core.host

import kotlinx.serialization.Serializable

@Serializable
internal data class InstructionsHistoryDto(
    val current: InstructionsDto? = null,
    val history: List<InstructionsDto> = emptyList(),
)
