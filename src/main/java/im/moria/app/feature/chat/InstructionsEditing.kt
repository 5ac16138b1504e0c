/*
 * Holds the observable state of a group-instructions editor: the stored version being edited from
 * (base), the draft, busy and failure flags, and the loaded history. save sends the draft with
 * base's version as the expected version and records any error as failure. On success it may
 * restart the draft from a newer stored version, then refreshes history. startFrom always resets
 * base and draft together, so the draft never drifts from the version it compares against.
 */
package im.moria.app.feature.chat

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.GroupInstructionsView

// Draft + in-flight editing state of the instructions editor.
internal class InstructionsEditing(start: GroupInstructionsView?) {
    var base by mutableStateOf(start)
    var draft by mutableStateOf(InstructionsDraft.of(start))
    var adoptNext by mutableStateOf(false)
    var busy by mutableStateOf(false)
    var failure by mutableStateOf<String?>(null)
    var history by mutableStateOf<List<GroupInstructionsView>?>(null)

    fun startFrom(v: GroupInstructionsView?) {
        base = v
        draft = InstructionsDraft.of(v)
    }

    suspend fun reloadHistory(core: MoriaCore, conversationId: String) {
        // A failed fetch, or a null result, keeps the previously loaded history instead of
        // clearing it.
        history = runCatching { core.instructionsHistory(conversationId) }.getOrNull() ?: history
    }

    suspend fun save(
        core: MoriaCore,
        conversationId: String,
        nameOf: (fingerprint: String) -> String,
    ) {
        busy = true
        failure = null
        // A non-null value returned by setGroupInstructions counts as an error, the same as a
        // thrown exception turned into text by plainError.
        val err = runCatching {
            core.setGroupInstructions(
                conversationId = conversationId,
                text = draft.text,
                sections = draft.sectionsToSave(nameOf),
                baseVersion = base?.version,
            )
        }.fold(onSuccess = { it }, onFailure = { it.plainError() })
        busy = false
        if (err != null) {
            failure = err
            return
        }
        // Adopt a newer stored version right away; otherwise take the next one that arrives.
        val pending = core.state.value.conversation(conversationId)?.instructions
        // With no base the threshold is 0. For example, base version 3 and stored version 4
        // restarts the draft from 4, while stored version 3 sets adoptNext.
        if (pending != null && pending.version > (base?.version ?: 0)) {
            startFrom(pending)
        } else {
            adoptNext = true
        }
        reloadHistory(core, conversationId)
    }
}
