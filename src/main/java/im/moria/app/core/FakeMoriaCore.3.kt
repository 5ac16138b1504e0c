/*
 * Serves the app entirely from memory: sign-in and device linking succeed after fixed delays, and
 * loadDemo seeds one WorkspaceState with people, two agents, a host, two conversations with their
 * messages, tasks and an approval. Screens observe the single state flow, and loadDemo writes all
 * of its seeded data in one _state.update at the end. Seeded objects refer to each other only by
 * ids from the companion's id helper, such as messages to conversations, the approval to its task,
 * and reference messages to the task and approval. So each object must exist before any list that
 * points at it.
 */
package im.moria.app.core

import im.moria.app.nowMillis
import im.moria.app.model.Agent
import im.moria.app.model.AgentSource
import im.moria.app.model.AgentState
import im.moria.app.model.Approval
import im.moria.app.model.CommandAcl
import im.moria.app.model.Conversation
import im.moria.app.model.Egress
import im.moria.app.model.GroupInstructionsView
import im.moria.app.model.Host
import im.moria.app.model.Message
import im.moria.app.model.MessageBody
import im.moria.app.model.Person
import im.moria.app.model.Project
import im.moria.app.model.ProviderKind
import im.moria.app.model.ProviderStatus
import im.moria.app.model.QuickAnswer
import im.moria.app.model.Risk
import im.moria.app.model.Role
import im.moria.app.model.Task
import im.moria.app.model.TaskState
import im.moria.app.model.Trust
import im.moria.app.model.WorkspaceState
import im.moria.app.protocol.InstructionSection
import im.moria.app.protocol.Link
import im.moria.app.protocol.ReactionCount
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlin.random.Random

class FakeMoriaCore : MoriaCore {

    /**
     * All changes go through this mutable flow, while callers only get the read-only view below,
     * which wraps the same flow.
     */
    private val _state = MutableStateFlow(WorkspaceState())
    override val state: StateFlow<WorkspaceState> = _state

    private val runtimeTokens = mutableMapOf<String, String>()
    /**
     * Keyed by conversation id, and each list holds that conversation's instruction versions
     * newest first.
     */
    private val instructionVersions = HashMap<String, List<GroupInstructionsView>>()
    /**
     * Never added to in the code here, so passkeys returns an empty list; toList hands out a copy
     * rather than the live list.
     */
    private val savedPasskeys = mutableListOf<PasskeyInfo>()
    private val auditEntries = mutableListOf<AuditEntry>()
    private val callParties = mutableMapOf<String, MutableSet<String>>()
    private val callInfo = mutableMapOf<String, Triple<String, String, Boolean>>()

    /**
     * Waits half a second, then creates the default account and always reports success, so there
     * is no failure path to test against.
     */
    override suspend fun signInWithPasskey(): Boolean {
        delay(500)
        createAccount("Robin", "robin")
        return true
    }

    override suspend fun passkeys(): List<PasskeyInfo> = savedPasskeys.toList()

    /**
     * removeAll returns true only if at least one stored passkey had that credential id.
     */
    override suspend fun removePasskey(credentialId: String): Boolean =
        savedPasskeys.removeAll { it.credentialId == credentialId }

    /** Linking runs fully in memory: [approveDeviceLink] accepts any well-formed link,
     *  and [awaitDeviceLink] completes by creating the demo identity after a short wait. */
    override val canLinkDevices get() = true

    /**
     * Each offer differs only by its random four-digit suffix from 1000 to 9999, because the
     * secret is the same constant every time. As a result the URL and the SAS code change only
     * through the id.
     */
    override suspend fun offerDeviceLink(deviceName: String): LinkOffer {
        val id = "demoLink" + (1000..9999).random()
        val secret = "009e604a6e419cd6a010ed980eea3d8a"
        return LinkOffer(id, secret, "0".repeat(32),
            DeviceLink.url("demo.example", id, secret), DeviceLink.sas(secret, id), Long.MAX_VALUE)
    }

    /**
     * Ignores the offer and always succeeds after three seconds. A blank or whitespace-only name
     * falls back to the default display name.
     */
    override suspend fun awaitDeviceLink(offer: LinkOffer, name: String): Boolean {
        delay(3000)
        createAccount(name.ifBlank { "Robin" }, "robin")
        return true
    }

    /**
     * Returns null when the URL does not parse. Otherwise the device name is fixed, and the SAS is
     * computed the same way as in offerDeviceLink, from the parsed secret and id.
     */
    override suspend fun previewDeviceLink(url: String): LinkPreview? {
        val p = DeviceLink.parse(url) ?: return null
        return LinkPreview("Pixel 10 Pro", DeviceLink.sas(p.secret, p.id))
    }

    /**
     * Approval needs only a URL that parses; nothing is checked against an earlier offer.
     */
    override suspend fun approveDeviceLink(url: String): Boolean = DeviceLink.parse(url) != null

    override suspend fun loadDemo() = loadDemo(asGuest = false)

    override val hasDemo: Boolean get() = true

    /**
     * Reuses the current user if one exists, otherwise makes a verified owner. In normal mode the
     * owner and the user are the same person with the same id. In guest mode a new owner with its
     * own id is created, and the user is demoted to Member.
     */
    private fun loadDemo(asGuest: Boolean) {
        val me = _state.value.me ?: Person(
            id("p"), "Robin", "robin", Role.Owner, verified = true
        )
        // As a guest, the owner is someone else and `me` joins as a member.
        val owner = if (asGuest) Person(
            id("p"), "Robin", "robin", Role.Owner
        ) else me.copy(role = Role.Owner)
        // Outside guest mode, you and owner share an id, which is why the member and people lists
        // below remove duplicates by id.
        val you = if (asGuest) me.copy(role = Role.Member) else owner
        val sara = Person(id("p"), "Sara", "sara", Role.Member)
        val ali = Person(id("p"), "Ali", "ali", Role.Observer, isAgent = true)

        val coder = Agent(
            id = id("a"), name = "Coder",
            instructions = "Implements tickets in a worktree. Never merges.",
            operatorId = owner.id, source = AgentSource.AiApp, runtime = "Claude Code on mb-laptop",
            model = "Claude", egress = Egress.ThirdParty, provider = "Anthropic",
            tools = listOf("Read code", "Create branches", "Run tests"),
            dangerousTools = listOf("Push branches"), commandAcl = CommandAcl.OnlyOperator,
            state = AgentState.Idle, spendToday = 1.80, spendCap = 5.00,
            avatarEmoji = emoji4(), trust = Trust.Verified
        )
        val reviewer = Agent(
            id = id("a"), name = "Reviewer",
            instructions = "Reviews diffs with a local model.",
            operatorId = owner.id, source = AgentSource.Hosted, runtime = "moria host on home-server",
            model = "Qwen3 Coder", egress = Egress.Local, provider = null,
            tools = listOf("Read code"), dangerousTools = emptyList(), commandAcl = CommandAcl.EveryoneInChat,
            state = AgentState.Idle, spendToday = 0.0, spendCap = 0.0,
            avatarEmoji = emoji4(), trust = Trust.Unsigned
        )
        val host = Host(
            id = id("h"), name = "home-server", os = "Linux", connected = true,
            capabilities = listOf(
                ProviderStatus(ProviderKind.Local, ready = true),
            )
        )

        // Anchors the demo timeline 2,520,000 ms (42 minutes) before now. Every seeded timestamp
        // is an offset from it, so the chat always looks recent: the last message at t0 +
        // 1,860,000 lands 11 minutes ago.
        val t0 = nowMillis() - 2_520_000
        val v2 = GroupInstructionsView(
            version = 2,
            prose = "Answer in English. Keep replies short; link the issue you're working on.",
            sections = mapOf(coder.id to InstructionSection("Coder",
                "Open pull requests against develop, never main.")),
            editedBy = owner.id, editedAt = t0 + 10_000,
            messageId = "gi-2",
        )
        // When you are the owner, distinct turns the four ids into three. Both youAreOwner and
        // requireAgentApproval are true only outside guest mode.
        val dev = Conversation(
            id = id("c"), name = "Dev chat",
            members = listOf(you.id, owner.id, sara.id, ali.id).distinct(),
            agents = listOf(coder.id, reviewer.id), pinned = 2,
            youAreOwner = you.id == owner.id,
            currentInstructions = v2,
            requireAgentApproval = you.id == owner.id,
        )
        // Newest first: v2 matches currentInstructions above, and v1 is dated one day (86,400,000
        // ms) before t0.
        instructionVersions[dev.id] = listOf(
            v2,
            GroupInstructionsView(version = 1, prose = "Answer in English. Keep replies short.",
                sections = emptyMap(), editedBy = owner.id, editedAt = t0 - 86_400_000,
                messageId = "gi-1"),
        )
        val design = Conversation(
            id = id("c"), name = "Design review",
            members = listOf(you.id, owner.id, sara.id).distinct(),
            agents = listOf(reviewer.id),
            youAreOwner = you.id == owner.id, requireAgentApproval = you.id == owner.id,
        )

        // touchedAt equals the sentAt of the TaskRef message below, so the task and its chat card
        // share the same time.
        val task = Task(
            id = id("t"), conversationId = dev.id,
            title = "Fix crash when opening an empty project", agentId = coder.id,
            state = TaskState.AwaitingApproval, durationLabel = "Tests pass on the branch",
            minutesAgo = 90, touchedAt = t0 + 190_000,
        )
        // Linked to the task through taskId and to the chat through the ApprovalRef message, which
        // is created later with approval.id.
        val approval = Approval(
            id = id("ap"), conversationId = dev.id, agentId = coder.id, taskId = task.id,
            actionTitle = "Push branch agent/fix-empty-project",
            diffPreview = "3 files changed, +41 −7\nProjectLoader.kt: guard against empty module list\nProjectLoaderTest.kt: new regression test",
            riskLevel = Risk.Medium,
            links = listOf(Link("https://github.com/example/app/compare/agent/fix-empty-project", "Compare changes")),
        )

        val devMsgs = listOf(
            notice(dev.id, "Coder and Reviewer are agents operated by ${owner.name}.", t0),
            notice(dev.id, "${owner.name} updated the group instructions (v2)", t0 + 10_000),
            Message(
                id = id("m"), conversationId = dev.id, authorId = coder.id,
                body = MessageBody.Text("Hi, I'm Coder, an AI agent run by ${owner.name}. I use Claude Code, so what I read here goes to Anthropic. I only take instructions from ${owner.name}."),
                sentAt = t0 + 30_000, origin = "Introduced itself",
            ),
            Message(
                id = id("m"), conversationId = dev.id, authorId = sara.id,
                body = MessageBody.Text("The app crashes when I open a project with no modules."),
                sentAt = t0 + 60_000,
                reactions = listOf(ReactionCount("👍", listOf(owner.id))),
            ),
            Message(
                id = id("m"), conversationId = dev.id, authorId = owner.id,
                body = MessageBody.Text("@Coder can you take this?"), sentAt = t0 + 120_000,
            ),
            Message(
                id = id("m"), conversationId = dev.id, authorId = coder.id,
                body = MessageBody.Text("On it. I reproduced it: the loader assumes at least one module. I'll add a guard and a regression test."),
                sentAt = t0 + 180_000, origin = "Mentioned by ${owner.name}",
                reactions = listOf(ReactionCount("❤️", listOf(sara.id, reviewer.id))),
            ),
            Message(
                id = id("m"), conversationId = dev.id, authorId = coder.id,
                body = MessageBody.TaskRef(task.id), sentAt = t0 + 190_000,
            ),
            Message(
                id = id("m"), conversationId = dev.id, authorId = reviewer.id,
                body = MessageBody.Text("Reviewed the diff locally. The guard looks right; consider logging a warning so empty projects are visible in diagnostics."),
                sentAt = t0 + 1_800_000, origin = "Mentioned by Sara",
            ),
            Message(
                id = id("m"), conversationId = dev.id, authorId = coder.id,
                body = MessageBody.ApprovalRef(approval.id), sentAt = t0 + 1_860_000,
            ),
        )

        // Fixed rather than generated, so the reply below can use it for both replyToId and
        // threadId before the list is built.
        val parentId = "m-copy"
        val designMsgs = listOf(
            Message(
                id = parentId, conversationId = design.id, authorId = sara.id,
                body = MessageBody.Text("New onboarding copy is in the doc, feedback welcome."),
                sentAt = t0 + 300_000,
            ),
            Message(
                id = id("m"), conversationId = design.id, authorId = reviewer.id,
                body = MessageBody.Text("Line by line: the welcome screen reads well; step 2 says \"wallet\" twice, which the brief rules out; the invite text is clear."),
                sentAt = t0 + 300_000 + 30_000, origin = "Mentioned by Sara",
                replyToId = parentId, threadId = parentId,
            ),
            Message(
                id = id("m"), conversationId = design.id, authorId = reviewer.id,
                body = MessageBody.Text("Should I check the copy against the style guide?"),
                sentAt = t0 + 360_000, origin = "Mentioned by Sara",
                quickReplies = listOf(
                    QuickAnswer("yes", "Yes"),
                    QuickAnswer("no", "No"),
                    QuickAnswer("later", "Later"),
                ),
            ),
        )

        // project is kept if already set. New conversations are placed in front of existing ones,
        // and the message map gains entries under the new conversation ids. people, agents, hosts,
        // tasks and approvals are replaced outright.
        _state.update {
            it.copy(
                me = you,
                project = it.project ?: Project(id("pr"), "Matrix", "🧭"),
                people = (listOf(you, owner, sara, ali)).distinctBy { p -> p.id },
                agents = listOf(coder, reviewer),
                hosts = listOf(host),
                conversations = listOf(dev, design) + it.conversations,
                messages = it.messages + mapOf(dev.id to devMsgs, design.id to designMsgs),
                tasks = listOf(task, Task(id("t"), dev.id, "Write release notes for 0.4",
                    null, TaskState.Open, "")),
                approvals = listOf(approval),
                tab = 1,
            )
        }
    }

    private companion object {
        /**
         * Builds ids as prefix, counter, underscore and a random number from 1000 to 9998 (nextInt
         * excludes its upper bound). For example, a third call with "m" gives "m3_" plus four
         * digits. The counter makes ids unique within a run, and the random part only adds
         * variety.
         */
        fun id(prefix: String): String { counter += 1; return "$prefix${counter}_${Random.nextInt(1000, 9999)}" }

        // Four emoji picked at random from the emoji table.
        fun emoji4(): List<String> = EMOJI.shuffled().take(4)
    }
}
