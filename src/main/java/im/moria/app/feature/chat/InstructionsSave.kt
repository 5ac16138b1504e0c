/*
 * Saves the edited instructions for one conversation through the core, with a callback built from
 * the workspace state and editor.
 */
package im.moria.app.feature.chat

import im.moria.app.core.MoriaCore
import im.moria.app.model.Conversation
import im.moria.app.model.WorkspaceState

internal suspend fun saveInstructions(editing: InstructionsEditing, core: MoriaCore, conv: Conversation, ws: WorkspaceState) {
    editing.save(core, conv.id, sectionNameOf(ws, editing))
}

/** Names a section's agent: its live name, else the name kept with the base version's section. */
internal fun sectionNameOf(ws: WorkspaceState, editing: InstructionsEditing): (String) -> String =
    { id -> ws.agent(id)?.name ?: editing.base?.sections?.get(id)?.name ?: "Agent" }
