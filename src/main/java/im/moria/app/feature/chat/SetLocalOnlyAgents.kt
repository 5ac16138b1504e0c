/*
 * Changes only the local-only-agents flag of a chat's policy.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.ChatPolicy

/** Sets the chat's local-only-agents policy flag to [flag], keeping the other
 * flags as they are in [policy]. */
suspend fun setLocalOnlyAgents(core: MoriaCore, conversationId: String, flag: Boolean, policy: ChatPolicy) {
    // All three flags are written: [flag] fills the second position, and the other two come from
    // [policy].
    core.setChatPolicy(conversationId, policy.agentsMayAddressAgents, flag, policy.introduceToNewPeople)
}
