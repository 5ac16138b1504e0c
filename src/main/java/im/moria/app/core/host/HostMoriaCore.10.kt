/*
 * Implements MoriaCore over a host HTTP API: each method builds a /v1 path, sends it through call
 * or post, and decodes the string reply as JSON into DTOs mapped to model types. Read methods wrap
 * request and decoding in runCatching, so any network or parse failure yields an empty list. Write
 * methods call sync() after the request.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import im.moria.app.core.plainError
import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.PublicAgent
import im.moria.app.protocol.InstructionSection
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class HostMoriaCore : MoriaCore {

    override suspend fun searchAgents(query: String): List<PublicAgent> = runCatching {
        // Form-encoding keeps spaces, & and = from splitting the query string, e.g. "a b&c"
        // becomes a+b%26c.
        val encoded = java.net.URLEncoder.encode(query, "UTF-8")
        call("GET", "/v1/agents/search?q=$encoded")
            .let { json.decodeFromString<List<PublicAgentDto>>(it) }
    }.getOrElse { emptyList() }
        .map { PublicAgent(it.handle, it.inboxId, it.bio, it.dmAllowed, it.skills) }

    override suspend fun setChatPolicy(
        conversationId: String,
        agentsMayAddressAgents: Boolean,
        localOnlyAgents: Boolean,
        introduceToNewPeople: Boolean
    ) {
        post(
            "/v1/conversations/$conversationId/policy",
            arrayOf(
                "agentsMayAddressAgents" to agentsMayAddressAgents,
                "localOnlyAgents" to localOnlyAgents,
                "introduceToNewPeople" to introduceToNewPeople
            )
        )
        // Reached only if post returns without throwing.
        sync()
    }

    override suspend fun instructionsHistory(conversationId: String): List<GroupInstructionsView> =
        runCatching {
            call("GET", "/v1/conversations/$conversationId/instructions")
                .let { json.decodeFromString<InstructionsHistoryDto>(it) }
                .history
                .map { it.toModel() }
        }.getOrElse { emptyList() }

    override suspend fun setGroupInstructions(
        conversationId: String,
        text: String,
        sections: Map<String, InstructionSection>,
        baseVersion: Int?
    ): String? {
        // Sections with blank text are left out; blank names fall back to "Agent".
        val body = buildJsonObject {
            put("text", text.trim())
            put("agents", buildJsonObject {
                sections.forEach { (inboxId, section) ->
                    if (section.text.isNotBlank()) {
                        put(inboxId, buildJsonObject {
                            // Trimming happens before take, so leading spaces don't count toward
                            // the 32 characters.
                            put("name", section.name.trim().take(32).ifBlank { "Agent" })
                            put("text", section.text.trim())
                        })
                    }
                }
            })
            // A null baseVersion is sent as 0.
            put("baseVersion", baseVersion ?: 0)
        }
        // Returns null on success, otherwise the exception's plainError text; sync() runs in both
        // cases, after the request.
        return runCatching {
            call("POST", "/v1/conversations/$conversationId/instructions", body.toString())
            // The reply string is discarded; only whether the call threw matters.
            Unit
        }.exceptionOrNull()?.plainError()
            .also { sync() }
    }

    companion object
}
