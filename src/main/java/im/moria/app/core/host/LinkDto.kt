/*
 * Serializable link whose label may be omitted; toLink copies both fields into a protocol Link.
 */
package im.moria.app.core.host

import im.moria.app.protocol.Link
import kotlinx.serialization.Serializable

@Serializable
data class LinkDto(
    val url: String,
    val label: String? = null,
) {
    fun toLink(): Link = Link(url, label)
}
