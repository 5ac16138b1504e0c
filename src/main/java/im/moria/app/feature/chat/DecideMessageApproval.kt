/*
 * Passes the approval id and the ok decision unchanged to the core's decideApproval.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore

suspend fun decideMessageApproval(core: MoriaCore, id: String, ok: Boolean) = core.decideApproval(id, ok)
