/*
 * Forwards agent and conversation changes to the host as POST requests, then re-pulls state with
 * sync once the request returns. Each override builds a path from the given id and passes body
 * fields as name-value pairs to post. Because sync runs only after post, a failed post skips it.
 * Failures surface differently: egress, budget and approval calls pass them to the caller,
 * markRead discards them, loadOlder reports false and closeTask returns a message.
 */
package im.moria.app.core.host

import im.moria.app.core.MoriaCore
import im.moria.app.model.AgentBudget
import im.moria.app.model.Egress
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// This file shows part 11 of 13 of the HostMoriaCore class. This part holds the
// overrides that change agent egress, agent budget, read state, older-message
// loading, approval decisions and task closing, all sent through the host's
// request helpers. The helpers it uses are declared in other parts:
//   private suspend fun post(path: String, vararg fields: Pair<String, Any?>): String
//   private suspend fun sync()
class HostMoriaCore : MoriaCore {

    override suspend fun setAgentEgress(agentId: String, egress: Egress) {
        // The egress is sent as its enum constant name.
        post("/v1/agents/$agentId/egress", "egress" to egress.name)
        sync()
    }

    override suspend fun setAgentBudget(conversationId: String, agentId: String, budget: AgentBudget?) {
        // A null budget sends both tokens and per as null.
        post("/v1/conversations/$conversationId/budget", "agentId" to agentId, "tokens" to budget?.tokens, "per" to budget?.per)
        sync()
    }

    override suspend fun markRead(conversationId: String) {
        // Any failure from post or sync is discarded, so callers never see an error.
        try { post("/v1/conversations/$conversationId/read"); sync() } catch (_: Throwable) {}
    }

    // Reports whether the host added older messages; any failure reports false.
    override suspend fun loadOlder(conversationId: String): Boolean {
        return try {
            val body = post("/v1/conversations/$conversationId/older")
            // A body that is not a JSON object throws here and is caught below.
            val r = json.parseToJsonElement(body) as JsonObject
            // Only the exact content "true" counts, so a missing field or "false" gives false.
            val added = (r["added"] as? JsonPrimitive)?.content == "true"
            if (added) sync()   // re-pull only when the host added messages
            added
        } catch (_: Throwable) {
            false
        }
    }

    override suspend fun decideApproval(approvalId: String, approve: Boolean) { post("/v1/approvals/$approvalId/decision", "approve" to approve); sync() }
    /**
     * Success folds to null and any failure folds to the message string.
     */
    override suspend fun closeTask(taskId: String): String? = runCatching { post("/v1/tasks/$taskId/close"); sync() }
        .fold({ null }, { "Moria couldn't close it. Check that Moria is running on this computer and try again." })

}
