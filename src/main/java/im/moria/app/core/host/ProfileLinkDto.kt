package im.moria.app.core.host

import kotlinx.serialization.Serializable

/** Wire shape of a profile link: `{ url, label? }`. */
@Serializable
data class ProfileLinkDto(
  val url: String,
  val label: String? = null,
)
