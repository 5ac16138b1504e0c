package im.moria.app.protocol

/** Inputs to the trigger predicate. */
data class TriggerInput(
    val self: String,
    val sender: String,
    val body: AgentMessage? = null,
    val text: String? = null,
    val name: String? = null,
    val direct: Boolean,
    val isAgent: (String) -> Boolean,
    val agentsMayAddressAgents: Boolean = false,
    val legacyTextMentions: Boolean = false,
    // Resolves a message id to its hop information; null when the message is unknown.
    val lookup: (String) -> HopInput?,
    // Agent-to-agent hop budget.
    val maxHops: Int = 3,
    val inReplyTo: String? = null,
    // Known hop of the message being replied to; null = unknown.
    val hopHint: Int? = null,
)
