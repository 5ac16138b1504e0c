/*
 * Serializable record pairing a provider kind string with a boolean health flag.
 */
package im.moria.app.core.host

import kotlinx.serialization.Serializable

@Serializable
data class ProviderStatusDto(
    val kind: String,
    val ok: Boolean,
)
