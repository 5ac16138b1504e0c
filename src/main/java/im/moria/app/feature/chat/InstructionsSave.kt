/*
 * Saves the edited instructions for one conversation through the core, with a callback built from
 * the workspace state and editor.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Conversation
import im.moria.app.model.WorkspaceState

internal suspend fun saveInstructions(e: InstructionsEditing, core: MoriaCore, conv: Conversation, ws: WorkspaceState) {
    e.save(core, conv.id, instructionsSaveCallback(ws, e))
}

/** Names a section's agent: its live name, else the name kept with the base version's section. */
internal fun instructionsSaveCallback(ws: WorkspaceState, e: InstructionsEditing): (String) -> String =
    { id -> ws.agent(id)?.name ?: e.base?.sections?.get(id)?.name ?: "Agent" }
