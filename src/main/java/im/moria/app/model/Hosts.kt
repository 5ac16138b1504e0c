/*
 * Computers (hosts) paired with the workspace: their model providers, and the status view the
 * computer screen shows with the agents running there.
 */
package im.moria.app.model

data class Host(
    val id: String,
    val name: String,
    val os: String,
    val online: Boolean,
    val providers: List<ProviderStatus>,
)

data class ProviderStatus(val kind: ProviderKind, val ok: Boolean)

enum class ProviderKind { Claude, OpenAi, Gemini, Local }

/** A computer's own report: the moria [version], whether it runs as a [service], and its agents. */
data class HostStatusView(val version: String, val service: Boolean, val agents: List<HostAgentView>)

/** One agent on a computer, as the computer screen shows it. */
data class HostAgentView(
    val name: String,
    val paused: Boolean,
    val running: Boolean,
    val provider: String,
    val model: String,
    /** Driven by an app session (Claude Code) rather than answering by itself. */
    val driven: Boolean,
    /** The session mode of a driven agent; null means per message. */
    val session: String?,
    /** The tools it may use, space separated. */
    val tools: String?,
    /** Who may command it. */
    val acl: String,
)
