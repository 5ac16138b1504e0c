/*
 * Changes only the introduce-to-new-people flag of a chat's policy.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.ChatPolicy

/** Sets the chat's introduce-to-new-people policy flag to [flag], keeping the
 * other flags as they are in [policy]. */
suspend fun setIntroduceToNewPeople(core: MoriaCore, conversationId: String, flag: Boolean, policy: ChatPolicy) {
    // [flag] fills the third position, and the first two flags are copied unchanged from [policy].
    core.setChatPolicy(conversationId, policy.agentsMayAddressAgents, policy.localOnlyAgents, flag)
}
