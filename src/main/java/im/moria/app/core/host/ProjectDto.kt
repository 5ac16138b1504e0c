/*
 * Serializable project record; id, name and emoji have no defaults, so decoding fails if any is
 * missing.
 */
package im.moria.app.core.host

import kotlinx.serialization.Serializable

@Serializable
data class ProjectDto(
    val id: String,
    val name: String,
    val emoji: String,
)
