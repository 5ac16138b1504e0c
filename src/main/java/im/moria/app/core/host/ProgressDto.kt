/*
 * Serializable progress record; fields absent from input decode as null stage, null startedAt and
 * zero queued.
 */
package im.moria.app.core.host

import kotlinx.serialization.Serializable

@Serializable
data class ProgressDto(
    val stage: String? = null,
    val startedAt: Long? = null,
    val queued: Int = 0,
)
