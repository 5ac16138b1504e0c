/*
 * Hands the conversation id alone to the core's startCall and returns its result.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

suspend fun startVoiceCall(core: MoriaCore, conversationId: String) = core.startCall(conversationId)
