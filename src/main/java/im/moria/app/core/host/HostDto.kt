/*
 * Serializable host record; providers defaults to an empty list when absent from decoded input.
 */
package im.moria.app.core.host

import kotlinx.serialization.Serializable

@Serializable
data class HostDto(
    val id: String,
    val name: String,
    val os: String,
    val online: Boolean,
    val providers: List<ProviderStatusDto> = emptyList(),
)
