package im.moria.app.core.host

import kotlinx.serialization.Serializable

/**
 * Wire shape of the policy settings.
 *
 * Every field is optional on the wire; missing fields decode to the defaults.
 */
@Serializable
data class PolicyDto(
  val agentsMayAddressAgents: Boolean = false,
  val localOnlyAgents: Boolean = false,
  val paused: Boolean = false,
  val introduceToNewPeople: Boolean = true,
)
