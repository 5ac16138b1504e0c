/*
 * Connecting an AI app or a computer: the apps offered, the details typed in, the one-time token,
 * the request the app sends back, and the grant that approves it.
 */
package im.moria.app.model

/** The AI apps an agent can be connected from, in the order the chooser shows them. */
enum class AiApp(
    val label: String,
    val runtime: String,
    val defaultModel: String,
    val defaultEgress: Egress,
    val vendor: String,
) {
    ClaudeCode("Claude Code", "claude-code", "claude-sonnet", Egress.ThirdParty, "Anthropic"),
    Codex("Codex", "codex", "gpt-5-codex", Egress.ThirdParty, "OpenAI"),
    Gemini("Gemini CLI", "gemini-cli", "gemini-2.5-pro", Egress.ThirdParty, "Google"),
    Junie("Junie", "junie", "claude-sonnet", Egress.ThirdParty, "JetBrains"),
    Other("Other app", "mcp", "", Egress.ThirdParty, "its model provider"),
}

/** The `--drive` kind for agents whose runtime the moria CLI can drive by itself, else null. */
fun driveKindFor(runtime: String): String? = when {
    runtime.startsWith("claude") -> "claude"
    runtime == "codex" -> "codex"
    else -> null
}

/** What is typed in before connecting an app. */
data class EnrollDetails(val name: String, val model: String, val bio: String) {
    companion object {
        /** A username: lowercase letters, digits, '_' and '-', up to 32 characters. */
        val NAME = Regex("[a-z0-9_-]{1,32}")
    }
}

/** The one-time token and the message to paste into the app. */
data class EnrollmentToken(
    val token: String,
    val instruction: String,
    val expiresInMinutes: Int,
    /** Steps for setting the app up by hand; empty when there are none. */
    val manual: String = "",
    /** The id of the request this token will bring (computer pairing). */
    val id: String? = null,
)

/** A request from an app or computer to join, waiting for approval. */
data class EnrollmentRequest(
    val id: String,
    val proposedName: String,
    val app: AiApp,
    val model: String,
    val egress: Egress,
    val egressVendor: String?,
    val machine: String,
    val tools: List<String>,
    val sideEffects: List<String>,
    /** Emoji shown on both sides to match the request to the app. */
    val matchCode: List<String>,
    /** A computer asking to be paired rather than an agent. */
    val computer: Boolean = false,
)

/** What the approver grants an enrolling agent. */
data class AgentGrant(
    val name: String,
    val tools: List<String>,
    val commandAcl: CommandAcl,
    val budgetUsd: Double,
    val conversationIds: List<String>,
)
