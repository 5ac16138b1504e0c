/*
 * AI agents: who runs them, where their data goes, what they may do and how they are doing, plus
 * the settings screens' views of them and the directory's public listing.
 */
package im.moria.app.model

data class Agent(
    val id: String,
    val name: String,
    val description: String,
    /** The person who runs the agent. */
    val operatorId: String,
    val source: AgentSource,
    val runtime: String,
    val model: String,
    val egress: Egress,
    /** Who receives what the agent reads when egress is ThirdParty. */
    val egressVendor: String?,
    val tools: List<String>,
    /** Tools that change things outside the agent's sandbox. */
    val sideEffects: List<String>,
    val commandAcl: CommandAcl,
    val state: AgentState,
    val spentTodayUsd: Double,
    val budgetUsd: Double,
    /** Emoji fingerprint, matched against the enrollment request's match code. */
    val fingerprint: List<String>,
    val bio: String = "",
    val dmAllowed: Boolean = false,
    val skills: List<String> = emptyList(),
    val trust: Trust? = null,
    val operatorName: String? = null,
    val dmFrom: DmFrom? = null,
    val photoUrl: String? = null,
    val photoSha256: String? = null,
)

enum class AgentSource { AiApp, Hosted }

/** Where what an agent reads ends up. */
enum class Egress { Local, OwnerServer, ThirdParty }

/** Who may give an agent commands. */
enum class CommandAcl { OnlyOperator, EveryoneInChat }

enum class AgentState(val label: String) {
    Idle("Idle"),
    Thinking("Thinking"),
    Working("Working"),
    AwaitingApproval("Waiting for approval"),
    Paused("Paused"),
}

/** How far the agent's signed card checks out. */
enum class Trust { Verified, AgentOnly, Unsigned, Invalid }

/** Who may open a direct chat with an agent; [wire] is the value on the wire. */
enum class DmFrom(val wire: String) {
    Owner("owner"),
    Groups("groups"),
    Anyone("anyone");

    companion object {
        fun of(s: String?): DmFrom? = entries.firstOrNull { it.wire == s }
    }
}

/** The agent's direct-message setting; [note] explains why it can't be changed here. */
data class DmSettingView(val dmFrom: DmFrom?, val note: String? = null)

/** Whether I may set the agent's photo; [problem] says why not. */
data class AgentPhotoSetting(val canSet: Boolean, val problem: String? = null)

/** An agent's token budget in one chat: [tokens] per [per] ("day", "week"...). */
data class AgentBudget(val tokens: Int, val per: String)

/** A directory agent found by handle, shown before it is added to a chat. */
data class AgentPreview(
    val handle: String,
    val agentId: String,
    val name: String,
    val operatorId: String,
    val operatorName: String,
    val operatorVerified: Boolean,
    val egress: Egress,
    /** Adding the agent also adds its operator to the chat. */
    val addsOperator: Boolean,
    /** Why the agent can't be added, or null. */
    val blocked: String? = null,
    /** The chat takes local agents only, and this one isn't. */
    val onlyLocalAllowed: Boolean = false,
)

/** An agent listed in the public directory. */
data class PublicAgent(
    val handle: String,
    val inboxId: String,
    val bio: String,
    val dmAllowed: Boolean = false,
    val skills: List<String> = emptyList(),
)

/** The line saying who runs an agent, worded by how far its card is verified. */
fun runByLine(trust: Trust?, ownerName: String): String = when (trust) {
    Trust.Verified -> "run by $ownerName"
    Trust.AgentOnly -> "says it's run by $ownerName"
    else -> "unverified, says it's run by $ownerName"
}
