package im.moria.app.core.host

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * Card and trust data for a handle. The `card` is kept as opaque JSON
 * ([JsonObject]); the addressing (inbox + handle) stays typed and required.
 *
 * `trust` and `operatorHandle` are optional and default to null.
 */
@Serializable
data class HandleCardDto(
    val handle: String,
    val inboxId: String,
    val card: JsonObject? = null,
    val trust: String? = null,
    val operatorHandle: String? = null,
)
