/*
 * Calls the core's startCall with the conversation id and a literal true second argument.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

suspend fun startCallFlagged(core: MoriaCore, conversationId: String) = core.startCall(conversationId, true)
