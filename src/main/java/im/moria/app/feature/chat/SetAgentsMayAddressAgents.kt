package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.ChatPolicy

/** Sets the chat's agents-may-address-agents policy flag to [flag], keeping the
 * other flags as they are in [policy]. */
suspend fun setAgentsMayAddressAgents(core: MoriaCore, conversationId: String, flag: Boolean, policy: ChatPolicy) {
    // setChatPolicy writes every flag, so the unchanged ones are read off [policy].
    core.setChatPolicy(conversationId, flag, policy.localOnlyAgents, policy.introduceToNewPeople)
}
