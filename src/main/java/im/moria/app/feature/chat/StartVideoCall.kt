/*
 * Calls the core's startCall with the conversation id and video on.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

suspend fun startVideoCall(core: MoriaCore, conversationId: String) = core.startCall(conversationId, video = true)
