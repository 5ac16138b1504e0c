/*
 * Same forwarding as decideMessageApproval: id and ok go straight to decideApproval.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

suspend fun decideWorkingStripApproval(core: MoriaCore, id: String, ok: Boolean) = core.decideApproval(id, ok)
