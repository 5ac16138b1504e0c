/*
 * Holds an editable copy of a group's instructions: free text plus sections keyed by slug. of
 * seeds a draft from a stored view, changedFrom compares it back after trimming, and
 * sectionsToSave builds the protocol entries, so blank or padded sections never register as
 * changes or get saved.
 */
package im.moria.app.feature.chat

import im.moria.app.model.GroupInstructionsView
import im.moria.app.protocol.InstructionSection
import im.moria.app.protocol.MAX_INSTRUCTIONS_CHARS

/** The instructions being edited: the doc plus its sections. */
data class InstructionsDraft(val text: String = "", val sections: Map<String, String> = emptyMap()) {
    /** The cap counts every instruction-bearing character, so it spans all fields. */
    val length get() = text.trim().length + sections.values.sumOf { it.trim().length }
    /**
     * Totals are trimmed, so text of 1500 plus one section of 600 gives 2100, which is over.
     */
    val overCap get() = length > MAX_INSTRUCTIONS_CHARS
    val empty get() = text.isBlank() && sections.values.all { it.isBlank() }

    /** True when the trimmed text or the non-blank trimmed sections differ from [current]. */
    fun changedFrom(current: GroupInstructionsView?): Boolean {
        if (text.trim() != current?.text?.trim().orEmpty()) return true
        val kept = kept()
        // Stored sections get the same trimming and blank-dropping, so padding alone never counts
        // as a change.
        val stored = current?.sections.orEmpty().mapValues { it.value.text.trim() }.filterValues { it.isNotBlank() }
        return kept != stored
    }

    /** Trimmed sections, dropping the blank ones. */
    private fun kept() = sections.mapValues { it.value.trim() }.filterValues { it.isNotBlank() }

    /** The non-blank sections, each paired with the name [nameOf] gives its id. */
    fun sectionsToSave(nameOf: (String) -> String): Map<String, InstructionSection> =
        kept().mapValues { (slug, body) -> InstructionSection(name = nameOf(slug), text = body) }

    companion object {
        /**
         * Section text stays untrimmed here; a null view yields an empty draft.
         */
        fun of(v: GroupInstructionsView?) = InstructionsDraft(
            text = v?.text.orEmpty(),
            sections = v?.sections.orEmpty().mapValues { it.value.text },
        )
    }
}
